/*
 * Tests push messages with the app running and with it destroyed. While running, the message shows
 * on the page and its notification opens it again. When closed, a lock screen dialog activity
 * shows it and its 開く button starts the app. start issues a device token, launches the root
 * activity into LaunchApp.controller and waits until the backend holds the same token for the
 * member.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import jp.gartador.zipangu.fragment.TopFragment;
import jp.gartador.zipangu.network.service.SleepAlertDialogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class PushTest {

  private static boolean reads(Activity a, String words) {
    // A null find means the text is not on the activity's screen.
    return LaunchApp.find(a, words, false) != null;
  }

  /** The push service issues the token, the member's app starts; returns it once the token reached the server. */
  private static RootActivityImpl start(int id) {
    LaunchApp.issueToken();
    LaunchApp.controller = Device.start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class));
    String token = RootActivityImpl.user_data.getUser_Device_FCM();
    // The token must already be in user_data before it is compared with the backend's deviceToken.
    assertFalse(token.isEmpty());
    LaunchApp.await(() -> token.equals(Backend.get().users.get(id).deviceToken));
    return (RootActivityImpl) LaunchApp.controller.get();
  }

  @Test
  public void messageWhileRunningShowsItAndItsNotificationOpensItAgain() throws Exception {
    int id = Device.member();
    RootActivityImpl a = start(id);
    Device.open(a, TopFragment.class);

    assertTrue(LaunchApp.push("本日セール"));
    // Both the notification and the on-screen message must appear. After 閉じる hides the message,
    // tapping the notification shows it again and leaves no notification.
    LaunchApp.await(() -> LaunchApp.notifications().length == 1 && reads(a, "本日セール"));
    Device.click(a, "閉じる");
    LaunchApp.await(() -> !reads(a, "本日セール"));
    LaunchApp.tap(LaunchApp.notifications()[0]);
    LaunchApp.await(() -> reads(a, "本日セール"));
    assertEquals(0, LaunchApp.notifications().length);
  }

  @Test
  public void messageWhileClosedShowsTheLockScreenDialogWhoseOpenButtonStartsTheApp() throws Exception {
    int id = Device.member();
    start(id);
    // Destroying the activity puts the app in the closed state before the push arrives.
    LaunchApp.controller.pause().stop().destroy();

    assertTrue(LaunchApp.push("本日セール"));
    // LaunchApp.controller now points at the activity the push started, which must be a
    // SleepAlertDialogActivity showing the message.
    LaunchApp.await(() -> LaunchApp.controller.get() instanceof SleepAlertDialogActivity
        && reads(LaunchApp.controller.get(), "本日セール"));
    assertEquals(1, LaunchApp.notifications().length);
    // 開く must replace the dialog with a live RootActivityImpl. The notification is still pending
    // and opens the message there.
    LaunchApp.act(LaunchApp.controller.get(), "click:開く");
    LaunchApp.await(() -> LaunchApp.controller.get() instanceof RootActivityImpl && !LaunchApp.controller.get().isDestroyed());
    RootActivityImpl again = (RootActivityImpl) LaunchApp.controller.get();
    Device.open(again, TopFragment.class);
    LaunchApp.tap(LaunchApp.notifications()[0]);
    LaunchApp.await(() -> reads(again, "本日セール"));
  }
}
