package jp.gartador.zipangu;

import static org.junit.Assert.fail;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/** Waits for work on real background threads (loaders) that post to the main looper: idle, check, poll, run the clock on, repeat. */
public final class Await {
  private Await() {}

  public static void until(BooleanSupplier condition, long timeoutMillis) {
    ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      // Runs everything already posted before checking, so results that are already queued count.
      main.idle();
      if (condition.getAsBoolean()) return;
      long left = deadline - System.currentTimeMillis();
      // The deadline uses the wall clock, not the looper's simulated clock that idleFor advances.
      if (left <= 0) fail("condition not met within " + timeoutMillis + " ms");
      // Blocks up to 100 ms, less near the deadline, for a background thread to post.
      main.poll(Math.min(left, 100));
      main.idleFor(java.time.Duration.ofMillis(100)); // lets animations and delayed posts run

    }
  }
}
