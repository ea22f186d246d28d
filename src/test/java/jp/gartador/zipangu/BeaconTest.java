/*
 * Checks beacon handling end to end. boot turns the adapter on and waits until two beacons are
 * loaded, Bluetooth.advert makes a beacon appear, and the assertions read what Backend recorded
 * for the member: beacon notices and beacon.* stamps. The tests cover repeated and unknown
 * beacons, the ad dialog limited by DIALOG_AD_DATE, the notification and lock-screen dialog shown
 * while the app is closed, and the number of scan threads iBeaconService runs. settle lets a fixed
 * span of real time pass while the main looper keeps running, so late work can appear before a
 * negative check.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import jp.gartador.zipangu.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.zipangu.beacon.service.iBeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class BeaconTest {
  // the seed's beacons 1 (major 10) and 2 (major 11); the app's day allows one beacon stamp (ibeacon_stamps)
  private static final String SHOP = "4a5a4950-414e-4755-8000-000000000010";

  /** The app up with the adapter on, its beacon list loaded. */
  private static ActivityController<RootActivityImpl> boot() {
    Bluetooth.on();
    ActivityController<RootActivityImpl> c =
        Device.start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class));
    // Two entries show that the beacon list request has returned.
    Await.until(() -> c.get().beacon_list.getApp_Beacon_Datas().size() == 2, 15000);
    settle(1500); // the ads (BEACON_AD_REQUEST) follow the beacon list
    return c;
  }

  /** The beacon kinds of the member's current card on the server. */
  private static List<String> beaconStamps(int member) {
    List<String> kinds = new ArrayList<String>();
    for (Backend.Rec s : Backend.get().users.get(member).stamps) {
      // Counts only types starting with beacon., so other stamp kinds on the same card are
      // ignored.
      if (s.get("type").startsWith("beacon.")) kinds.add(s.get("type"));
    }
    return kinds;
  }

  private static void settle(long millis) {
    long end = System.currentTimeMillis() + millis;
    // The extra 5 s keeps the timeout from firing before the span has passed.
    Await.until(() -> System.currentTimeMillis() > end, millis + 5000);
  }

  private static String today() {
    // Uses the same yyyy/MM/dd form as the stored DIALOG_AD_DATE, so the two can be compared
    // directly.
    return new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(new Date());
  }

  @Test
  public void aServedBeaconShowsItsNoticeAndStampsOnceAndAnUnknownOneDoesNothing() throws Exception {
    int member = Device.member();
    RootActivityImpl a = boot().get();

    Bluetooth.advert(SHOP, 10, 1);
    Device.see(a, "ジパング珈琲 本店へようこそ！");
    Await.until(() -> beaconStamps(member).size() == 1, 15000);
    // A known UUID and major gives exactly one notice and one stamp.
    assertEquals(Arrays.asList("beacon.1"), beaconStamps(member));

    // Repeating the same beacon, trying an unknown major and an unknown UUID must add neither
    // notices nor stamps; settle gives any of them time to arrive before the check.
    Bluetooth.advert(SHOP, 10, 1);
    Bluetooth.advert(SHOP, 99, 1);
    Bluetooth.advert("4a5a4950-414e-4755-8000-0000000000ff", 10, 1);
    settle(1500);
    assertEquals(Arrays.asList(1), Backend.get().users.get(member).beaconNotices);
    assertEquals(Arrays.asList("beacon.1"), beaconStamps(member));

    // the other shop's beacon still gives its notice, but the day's beacon stamp is spent
    Bluetooth.advert(SHOP, 11, 1);
    Device.see(a, "駅前店へようこそ！スタンプをどうぞ。");
    settle(1500);
    assertEquals(Arrays.asList(1, 2), Backend.get().users.get(member).beaconNotices);
    assertEquals(Arrays.asList("beacon.1"), beaconStamps(member));
  }

  @Test
  public void theAdDialogShowsOnceADay() throws Exception {
    Device.member();
    // An old date stored in the app's preferences (pref_key and pallet_app_id joined by an
    // underscore) makes the ad due on this run.
    RuntimeEnvironment.getApplication().getSharedPreferences(
        RuntimeEnvironment.getApplication().getString(R.string.pref_key) + "_"
            + RuntimeEnvironment.getApplication().getString(R.string.pallet_app_id), 0)
        .edit().putString("DIALOG_AD_DATE", "2020/01/01").commit();
    ActivityController<RootActivityImpl> first = boot();
    Bluetooth.advert(SHOP, 10, 1);
    Device.see(first.get(), "夏のアイスコーヒーフェア");
    // Showing the ad stores today's date; the second half checks that this keeps it from showing
    // again the same day.
    assertEquals(today(), first.get().getPreferences().getString("DIALOG_AD_DATE", ""));
    for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();

    // the same day: the next beacon's notice comes without the ad
    RootActivityImpl again = first.get();
    Bluetooth.advert(SHOP, 11, 1);
    Device.see(again, "駅前店へようこそ！スタンプをどうぞ。");
    settle(1000);
    // Checked after settle, so a late ad would have had time to appear.
    assertNull(LaunchApp.find(again, "夏のアイスコーヒーフェア", false));
  }

  @Test
  public void aBeaconSeenWhileTheAppIsClosedComesAsANotificationAndTheLockScreenDialog() throws Exception {
    int member = Device.member();
    LaunchApp.controller = boot();
    LaunchApp.act(LaunchApp.controller.get(), "close");

    Bluetooth.advert(SHOP, 10, 1);
    // With the app closed, the beacon must bring up iBeaconAlertDialogActivity showing the notice;
    // the awaits read LaunchApp.controller as it changes.
    LaunchApp.await(() -> LaunchApp.controller.get() instanceof iBeaconAlertDialogActivity
        && LaunchApp.find(LaunchApp.controller.get(), "ジパング珈琲 本店へようこそ！", false) != null);
    assertEquals(Arrays.asList(1), Backend.get().users.get(member).beaconNotices);
    assertEquals("ジパング珈琲 本店へようこそ！", LaunchApp.notifications()[0].getNotification().extras.getString("android.text"));

    // the next beacon comes to the dialog on screen: its open button hands the app the beacon's UUID
    Bluetooth.advert(SHOP, 11, 1);
    LaunchApp.await(() -> LaunchApp.find(LaunchApp.controller.get(), "駅前店へようこそ！スタンプをどうぞ。", false) != null);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted, so the started intent exists before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The positive button passes the beacon's UUID in the UUID extra.
    assertEquals(SHOP, shadowOf(LaunchApp.controller.get()).getNextStartedActivity().getStringExtra("UUID"));

    // the dialog lifts the device lock while it is up, and gives it back once closed
    ShadowKeyguardManager.ShadowKeyguardLock lock =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).newKeyguardLock("test"));
    assertFalse(lock.isEnabled());
    LaunchApp.act(LaunchApp.controller.get(), "close");
    // Checked straight after close, so the lock must be given back during the close itself.
    assertTrue(lock.isEnabled());
  }

  @Test
  public void theServiceScansOnOneThreadHoweverOftenStartedAndStopsWhenDestroyed() throws Exception {
    Bluetooth.on();
    settle(500);
    // The baseline, so only threads added by this service are counted.
    int before = scans();
    ServiceController<iBeaconService> service =
        Robolectric.buildService(iBeaconService.class).create().startCommand(0, 1).startCommand(0, 2);
    settle(500);
    assertEquals(before + 1, scans());
    service.destroy();
    // After destroy the count must fall back to the baseline; polling gives the thread time to
    // finish.
    Await.until(() -> scans() == before, 10000);
  }

  /** The running scan threads of iBeaconService. */
  private static int scans() {
    int n = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        // A thread counts once if any frame of its stack belongs to iBeaconThread; break stops a
        // thread with several such frames from being counted twice.
        if (frame.getClassName().equals(iBeaconService.iBeaconThread.class.getName())) {
          n++;
          break;
        }
      }
    }
    return n;
  }
}
