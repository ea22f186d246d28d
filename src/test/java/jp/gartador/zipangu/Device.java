package jp.gartador.zipangu;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.gartador.zipangu.common.data.accessor.DataFileAccessor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.Backend;

/** Test helper: a device with the app on it, talking to the stand-in backend that the listener started. */
public final class Device {
  private Device() {}

  /** Clears the stand-in's members, registers one as the app does, and stores its id on the device. */
  public static int member() throws Exception {
    Backend.get().reset();
    String doc = post("user_regist_url/apps_id/101", "transfer_code= &introduce_code= &device_type=android");
    Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(doc);
    if (!m.find()) throw new AssertionError("no member: " + doc);
    DataFileAccessor.onFileSave(RuntimeEnvironment.getApplication(), "users_id", m.group(1));
    return Integer.parseInt(m.group(1));
  }

  /** A POST to the stand-in backend, as the app sends them. */
  public static String post(String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + path).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream os = c.getOutputStream()) {
      os.write(body.getBytes("UTF-8"));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    return out.toString("UTF-8");
  }

  /** Starts the app from its launcher intent (or the given one) and waits for its first page. */
  public static ActivityController<RootActivityImpl> start(Intent intent) {
    // a page of an earlier test may still post its 400 ms layout runnable: let it land and go
    try {
      Thread.sleep(500);
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
    } catch (Exception stale) {
      // the earlier test's page is gone; its late layout has nothing to draw on
    }
    ActivityController<RootActivityImpl> c = Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
    final RootActivityImpl a = c.get();
    Await.until(() -> page(a) != null && page(a).isResumed(), 15000);
    return c;
  }

  public static RootActivityImpl start() {
    return start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class)).get();
  }

  /** The page shown in the activity's content area. */
  public static Fragment page(RootActivityImpl a) {
    return a.getSupportFragmentManager().findFragmentById(R.id.content_area);
  }

  /** Waits until a shown view (dialogs included) reads the words, and returns it. */
  public static View see(RootActivityImpl a, String words) {
    Await.until(() -> LaunchApp.find(a, words, false) != null, 15000);
    return LaunchApp.find(a, words, false);
  }

  /** Clicks the shown view that reads the words, as a user would. */
  public static void click(RootActivityImpl a, String words) {
    see(a, words);
    LaunchApp.act(a, "click:" + words);
  }

  /** Waits until the page of the given class is shown and resumed. */
  public static <T extends Fragment> T open(RootActivityImpl a, Class<T> type) {
    Await.until(() -> type.isInstance(page(a)) && page(a).isResumed(), 15000);
    return type.cast(page(a));
  }
}
