package jp.gartador.zipangu;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.Backend;
import standin.StampHosts;

/** Test helper: a device with the app on it, talking to the stand-in backend that the listener started. */
public final class Device {
  private Device() {}

  /** Clears the stand-in's members, registers one as the app does, and stores its id on the device. */
  public static int member() throws Exception {
    // Clears every member, so each test starts with exactly the one registered below.
    Backend.get().reset();
    String doc = post("user_regist_url/apps_id/101", "transfer_code= &introduce_code= &device_type=android");
    // The first <id> element of the reply is taken as the member id.
    Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(doc);
    if (!m.find()) throw new AssertionError("no member: " + doc);
    // Saved under users_id, so the app starts as this member instead of registering again.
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
    // getInputStream throws on an HTTP error status, so a refused request fails the calling test.
    try (InputStream in = c.getInputStream()) {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    return out.toString("UTF-8");
  }

  /**
   * Makes the device a phone as the stamp SDK finds one: the app signed (with the certificate the stamp stand-in has on
   * record), an Android id, a mobile cell, a connected network, and a player that plays any sound (0.2 s).
   */
  public static void phone() {
    Application app = RuntimeEnvironment.getApplication();
    // The stamp SDK checks the app's signature against this certificate.
    Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {new Signature(StampHosts.SIGNATURE)};
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0e2d3c4b6a79");
    GsmCellLocation cell = new GsmCellLocation();
    cell.setLacAndCid(4120, 51234);
    Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
    Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Every source reports a 200 ms duration and a 0 ms preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
  }

  /** Starts the app from its launcher intent (or the given one) and waits for its first page. */
  public static ActivityController<RootActivityImpl> start(Intent intent) {
    // a page of an earlier test may still post its 400 ms layout runnable: let it land and go
    try {
      // 500 ms outlasts the 400 ms runnable. Idling the looper then runs it before this test's
      // page exists.
      Thread.sleep(500);
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
    } catch (Exception stale) {
      // the earlier test's page is gone; its late layout has nothing to draw on
    }
    // Set up before the activity is built, so the SDK sees the phone from the first start.
    phone();
    ActivityController<RootActivityImpl> c = Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
    final RootActivityImpl a = c.get();
    // The first page must be resumed, not just attached, before callers act on it.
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
    // Looked up again after the wait, so a view that disappears in between comes back as null.
    return LaunchApp.find(a, words, false);
  }

  /** Clicks the shown view that reads the words, as a user would. */
  public static void click(RootActivityImpl a, String words) {
    see(a, words);
    // Waiting first keeps the click from missing a view that is not shown yet.
    LaunchApp.act(a, "click:" + words);
  }

  /** Waits until the page of the given class is shown and resumed. */
  public static <T extends Fragment> T open(RootActivityImpl a, Class<T> type) {
    Await.until(() -> type.isInstance(page(a)) && page(a).isResumed(), 15000);
    return type.cast(page(a));
  }
}
