package jp.gartador.zipangu;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import jp.gartador.zipangu.common.data.accessor.DataFileAccessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import standin.Backend;

/**
 * The start: launches the app as a user would, with the stand-in server up (the surefire listener
 * starts it). Not part of `mvn test` (its name matches no include); run it with
 *
 * <pre>mvn -q test -Dtest=LaunchApp [-Dlaunch.steps="click:スタンプ;back;..."]</pre>
 *
 * It resolves the manifest's launcher intent, starts the activity, waits for its loads, prints the
 * screen (each view's id, class and text) and saves target/screenshots/launch-N.png. Steps,
 * separated by ';', act as a user: click:TEXT (the first shown view whose text or description
 * contains TEXT), tap:X,Y (a touch at that point of the screenshot), press:X,Y X,Y ... (fingers put
 * down one after another at those points and lifted again, as a touch stamp), type:HINT=VALUE (an EditText
 * by its hint; VALUE ~REGEX types the first match, or its group 1, of REGEX in the printed screen,
 * e.g. a PIN that a web page shows), enter (the Enter key in the field last typed into, or the
 * focused one), scroll:DY (the page's scroll view), back, wait:SECONDS,
 * pick:FILE (answers the activity the app started for a result, e.g. the image picker, with that
 * file), intent:KEY=VALUE,... (a new intent with string extras, e.g. a notification),
 * beacon:UUID,MAJOR,MINOR (an iBeacon advert to the app's beacon scan), close (the user closes the
 * app), push:MESSAGE (the backend sends MESSAGE to the member on this device) and notification
 * (taps the newest notification). The screen is printed and saved again after each step.
 * Meanwhile the launcher plays the platform: it runs the services the app starts and starts its
 * activities (the one shown is printed; an activity of another app, such as the dialer, is printed
 * as "leaves the app: ACTION DATA").
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
  /**
   * The activity on screen; platform() replaces it when the app starts an activity of another
   * class, so callers read controller.get() again after each step.
   */
  static ActivityController<? extends Activity> controller;
  /** The field that the last type step typed into: the enter step's key goes there. */
  private static View typed;

  @Test
  public void launch() throws Exception {
    // With -Dlaunch.log=true the app's log lines go to standard output, between the screens.
    if (Boolean.getBoolean("launch.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    if (launcher == null) throw new AssertionError("no LAUNCHER activity in the manifest");
    System.out.println("launching " + launcher.getComponent().flattenToShortString());
    Class<? extends Activity> cls =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Bluetooth.on();
    Device.phone();
    // The token service runs before the activity is built, so the token exists before the app's
    // first screen starts.
    issueToken();
    controller = Robolectric.buildActivity(cls, launcher).setup();
    Activity activity = controller.get();
    settle();
    show(activity, 0, "launch");
    String steps = System.getProperty("launch.steps", "");
    int n = 0;
    // An empty launch.steps splits into one empty step, which is skipped, so the run just launches
    // and prints.
    for (String step : steps.split(";")) {
      if (step.trim().isEmpty()) continue;
      n++;
      System.out.println("==== step " + n + ": " + step.trim());
      act(activity, step.trim());
      settle();
      // A step may start another activity or re-create this one, so the activity is read again
      // from the controller.
      activity = controller.get();
      show(activity, n, step.trim());
    }
  }

  /** Lets loaders on their threads and the pages' 400 ms layout threads finish, then runs the clock on. */
  public static void settle() {
    ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
    // Runs for launch.settle ms of wall time (3000 by default), because loaders finish on their
    // own threads and the paused looper only sees their results when polled.
    long end = System.currentTimeMillis() + Long.getLong("launch.settle", 3000);
    while (System.currentTimeMillis() < end) {
      main.idle();
      platform();
      // Waits up to 100 ms for work posted from other threads, so the loop does not spin.
      main.poll(100);
      // After a press step frames only come as the clock moves, so the clock is moved 100 ms each
      // round.
      if (ShadowChoreographer.isPaused()) main.idleFor(Duration.ofMillis(100));
    }
    // Runs the tasks due in the next 2 s, such as the pages' 400 ms delayed layout, without
    // waiting for them in wall time.
    main.idleFor(Duration.ofSeconds(2));
    main.idle();
  }

  static void act(Activity activity, String step) {
    if (step.equals("back")) {
      activity.onBackPressed();
    } else if (step.startsWith("wait:")) {
      // SECONDS may be fractional: wait:1.5 waits 1500 ms. Each settle lasts at least
      // launch.settle, so with the default 3000 ms even wait:1 runs one full settle.
      long end = System.currentTimeMillis() + (long) (Double.parseDouble(step.substring(5)) * 1000);
      while (System.currentTimeMillis() < end) settle();
    } else if (step.startsWith("click:")) {
      View v = find(activity, step.substring(6), false);
      if (v == null) throw new AssertionError("nothing shown reads " + step.substring(6));
      // A view inside a list row is clicked through its AdapterView, so the list's item click
      // listener runs as it would for a tap.
      for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
        if (row.getParent() instanceof android.widget.AdapterView) { // a list row: the list handles it
          android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
          int pos = list.getPositionForView(row);
          list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
          return;
        }
      }
      while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
      v.performClick();
    } else if (step.startsWith("tap:")) {
      String[] xy = step.substring(4).split(",");
      float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
      View target = activity.getWindow().getDecorView();
      // With dialogs shown, the touch goes to the last one's window, in that window's own
      // coordinates.
      for (Dialog d : dialogs(activity)) target = d.getWindow().getDecorView();
      long t = android.os.SystemClock.uptimeMillis();
      target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
      target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    } else if (step.startsWith("press:")) {
      // from here on frames come as the clock moves, as on a device: the stamp effect leaves an endless
      // pulse on a hidden view, which Robolectric's frames would otherwise run without end
      ShadowChoreographer.setPaused(true);
      // Points are separated by whitespace, each written X,Y.
      String[] at = step.substring(6).trim().split("\\s+");
      int n = at.length;
      MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
      for (int i = 0; i < n; i++) {
        props[i] = new MotionEvent.PointerProperties();
        // Pointer ids follow the order of the points, 0 to n-1.
        props[i].id = i;
        props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        coords[i] = new MotionEvent.PointerCoords();
        coords[i].x = Float.parseFloat(at[i].split(",")[0]);
        coords[i].y = Float.parseFloat(at[i].split(",")[1]);
        coords[i].pressure = 1;
        coords[i].size = 0.1f;
      }
      View target = activity.getWindow().getDecorView();
      long t = android.os.SystemClock.uptimeMillis();
      for (int k = 1; k <= 2 * n; k++) { // k-th event: fingers down one by one, then up in reverse
        // Worked for 3 points: k=1..6 gives counts 1,2,3,3,2,1. Downs at t+20, 40, 60; ups at
        // t+380, 400, 420, so all fingers stay down together for about 300 ms.
        int count = k <= n ? k : 2 * n + 1 - k;
        // The pointer index is always count-1, the last finger put down, so fingers lift in
        // reverse order.
        int action = count == 1 ? (k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
            : (k <= n ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Only the first count entries of props and coords are read, so one pair of arrays serves
        // every event.
        MotionEvent e = MotionEvent.obtain(t, t + 20L * k + (k > n ? 300 : 0), action, count, props, coords, 0, 0, 1, 1, 0, 0,
            android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        target.dispatchTouchEvent(e);
        // The event is not used after dispatch, so it goes back to the pool.
        e.recycle();
      }
    } else if (step.startsWith("scroll:")) {
      // Only the activity's window is searched, not dialogs; a positive DY scrolls down by that
      // many pixels.
      View sv = first(activity.getWindow().getDecorView(), android.widget.ScrollView.class);
      if (sv == null) throw new AssertionError("nothing scrolls");
      sv.scrollBy(0, Integer.parseInt(step.substring(7)));
    } else if (step.startsWith("type:")) {
      // The split is limited to two parts, so VALUE may itself contain '='.
      String[] kv = step.substring(5).split("=", 2);
      // Matches the hint only, not the text, so a field keeps being found after something is typed
      // into it.
      View v = find(activity, kv[0], true);
      if (!(v instanceof EditText)) throw new AssertionError("no field with hint " + kv[0]);
      String value = kv[1];
      if (value.startsWith("~")) {
        // The printed screen includes the text of the pages that WebViews show, so a value shown
        // only on a web page can be typed.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(value.substring(1)).matcher(describe(activity));
        if (!m.find()) throw new AssertionError("the screen shows nothing like " + value.substring(1));
        // With groups, group 1 is typed: ~PIN (\d+) against "PIN 1234" types 1234.
        value = m.groupCount() > 0 ? m.group(1) : m.group();
      }
      ((EditText) v).setText(value);
      typed = v;
    } else if (step.equals("enter")) {
      // The field last typed into is used only while it is still attached, so after the page
      // changes Enter goes to the focused view.
      View v = typed != null && typed.isAttachedToWindow() ? typed : activity.getCurrentFocus();
      if (v == null) throw new AssertionError("no field to press Enter in");
      v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
      v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    } else if (step.startsWith("pick:")) {
      ShadowActivity shadow = Shadow.extract(activity);
      // Takes the oldest unanswered request; it is consumed, so each pick step answers one
      // request.
      ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
      if (asked == null) throw new AssertionError("nothing waits for a result");
      shadow.receiveResult(asked.intent, Activity.RESULT_OK,
          new Intent().setData(android.net.Uri.fromFile(new File(step.substring(5)).getAbsoluteFile())));
    } else if (step.startsWith("beacon:")) {
      Bluetooth.advert(step.substring(7));
    } else if (step.startsWith("intent:")) {
      Intent intent = new Intent(activity, activity.getClass());
      for (String kv : step.substring(7).split(",")) {
        String[] p = kv.split("=", 2);
        // The key type sets the intent's MIME type; every other key becomes a string extra.
        if (p[0].equals("type")) intent.setType(p[1]); else intent.putExtra(p[0], p[1]);
      }
      controller.newIntent(intent);
    } else if (step.equals("close")) {
      // Afterwards platform() builds a new activity for the next one the app starts, since a
      // destroyed activity takes no new intents.
      controller.pause().stop().destroy();
    } else if (step.startsWith("push:")) {
      if (!push(step.substring(5))) System.out.println("the backend sent nothing (no token, or notices off)");
    } else if (step.equals("notification")) {
      StatusBarNotification[] shown = notifications();
      if (shown.length == 0) throw new AssertionError("no notification");
      // The last entry is taken as the newest.
      tap(shown[shown.length - 1]);
    } else {
      throw new AssertionError("unknown step " + step);
    }
  }

  /** The push service issues the app's token: it starts the service the manifest declares for the token event. */
  public static void issueToken() {
    Context app = RuntimeEnvironment.getApplication();
    Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
    ServiceInfo s = app.getPackageManager().resolveService(event, 0).serviceInfo;
    // Made explicit because platform() skips started services that have no component.
    app.startService(event.setClassName(s.packageName, s.name));
    platform();
  }

  /** The backend sends the message to the member stored on this device; a sent push reaches the app through the push service. */
  public static boolean push(String message) {
    Context app = RuntimeEnvironment.getApplication();
    // The member id is read from the app's data file as a decimal number.
    Backend.Rec sent = Backend.get().sendPush(Integer.parseInt(DataFileAccessor.onFileLoad(app, "users_id")), message);
    if (sent == null) return false;
    Bundle data = new Bundle();
    for (Map.Entry<String, String> e : sent.entrySet()) data.putString(e.getKey(), e.getValue());
    GoogleCloudMessaging.deliver(app, data);
    return true;
  }

  /** The notifications on the device. */
  public static StatusBarNotification[] notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
  }

  /** Waits (up to 15 s) while the launcher plays the platform for what the app starts (services, activities). */
  public static void await(BooleanSupplier condition) {
    // platform() runs on every poll, so services and activities the app starts while waiting are
    // handled; gives up after 15000 ms.
    Await.until(() -> {
      platform();
      return condition.getAsBoolean();
    }, 15000);
  }

  /** The user taps a notification: its intent is sent and the platform clears it if it cancels itself. */
  public static void tap(StatusBarNotification n) {
    try {
      n.getNotification().contentIntent.send();
    } catch (PendingIntent.CanceledException e) {
      throw new AssertionError(e);
    }
    // An auto-cancel notification is removed by tag and id, as the system does after a tap.
    if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(n.getTag(), n.getId());
    }
    platform();
  }

  /** Plays the platform for what the app asked of it: runs started services, starts started activities of the app (a running one of the same class gets the intent as a new intent). */
  public static void platform() {
    ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
    try {
      // Drains every started service; each start builds a new instance and runs create then
      // startCommand with flags 0 and start id 1.
      for (Intent i; (i = app.getNextStartedService()) != null; ) {
        if (i.getComponent() == null) continue; // a bind by action (the beacon scan), which the test binds itself
        Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
            .create().startCommand(0, 1);
      }
      for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
        // Intents without a component or for another package are only printed, never run.
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
          System.out.println("leaves the app: " + i.getAction() + (i.getData() == null ? "" : " " + i.getDataString()));
          continue;
        }
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // A new activity built here becomes the controller; the previous one stays as it is.
        if (controller != null && cls.isInstance(controller.get()) && !controller.get().isDestroyed()) controller.newIntent(i);
        else controller = Robolectric.buildActivity(cls, i).setup();
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The shown view whose text (or hint, or description) is the words, else contains them; dialogs first. */
  public static View find(Activity activity, String words, boolean hint) {
    // The exact pass covers every window before the contains pass, so an exact match on the
    // activity beats a partial one in a dialog.
    for (boolean exact : new boolean[] {true, false}) {
      for (Dialog d : dialogs(activity)) {
        View v = find(d.getWindow().getDecorView(), words, hint, exact);
        if (v != null) return v;
      }
      View v = find(activity.getWindow().getDecorView(), words, hint, exact);
      if (v != null) return v;
    }
    return null;
  }

  static View find(View v, String words, boolean hint, boolean exact) {
    // Hidden or gone views are skipped with their whole subtree.
    if (v.getVisibility() != View.VISIBLE) return null;
    CharSequence t = v instanceof TextView ? (hint ? ((TextView) v).getHint() : ((TextView) v).getText()) : null;
    // An empty text field is matched by its hint; failing that, by its content description.
    if (!hint && v instanceof TextView && t.length() == 0) t = ((TextView) v).getHint(); // an empty field by its hint
    if (!hint && t == null) t = v.getContentDescription();
    if (t != null && (exact ? t.toString().equals(words) : t.toString().contains(words))) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View found = find(g.getChildAt(i), words, hint, exact);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The text of the page that a WebView shows (Robolectric's WebView loads nothing): fetched here, tags dropped. */
  public static String page(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // 3 s limits keep an unreachable page from stalling a screen dump.
      c.setConnectTimeout(3000);
      c.setReadTimeout(3000);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A status of 400 or more reads the error body; a missing body yields an empty page.
      try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      // Decoded as UTF-8 whatever the header says; tags become spaces and whitespace runs
      // collapse: "<p>PIN</p><b>12</b>" gives "PIN 12".
      return out.toString("UTF-8").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    } catch (Exception e) {
      // A failed fetch is printed in place of the text instead of failing the dump.
      return "(" + e + ")";
    }
  }

  /** Every view from v down (v included) that matches, in layout order. */
  @SuppressWarnings("unchecked")
  static <T extends View> List<T> all(View v, Predicate<View> match) {
    // Unlike find and first, hidden views are included; a null root gives an empty list.
    List<T> out = new ArrayList<T>();
    if (v == null) return out;
    // The cast is unchecked: the caller's T must fit whatever the predicate accepts.
    if (match.test(v)) out.add((T) v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      out.addAll(LaunchApp.<T>all(((ViewGroup) v).getChildAt(i), match));
    }
    return out;
  }

  /**
   * The first visible view of the type, depth first in layout order; null if there is none.
   */
  static View first(View v, Class<?> type) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(v)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = first(((ViewGroup) v).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  static void show(Activity activity, int n, String what) throws Exception {
    System.out.println("---- screen after " + what + " ----");
    System.out.print(describe(activity));
    View decor = activity.getWindow().getDecorView();
    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    canvas.drawColor(Color.WHITE);
    decor.draw(canvas);
    for (Dialog d : dialogs(activity)) {
      View dv = d.getWindow().getDecorView();
      // Each dialog dims what is drawn beneath it with 0x99 (153 of 255, 60%) black and is drawn
      // centred over it.
      canvas.drawColor(Color.argb(0x99, 0, 0, 0));
      int save = canvas.save();
      canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
      dv.draw(canvas);
      canvas.restoreToCount(save);
    }
    // The launch is launch-0.png and step n is launch-n.png; each run overwrites the previous
    // files.
    File png = new File("target/screenshots/launch-" + n + ".png");
    png.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(png)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("---- screenshot: " + png.getAbsolutePath());
  }

  /** The shown dialogs of the activity on screen (those of an activity under it are hidden). */
  static List<Dialog> dialogs(Activity activity) {
    List<Dialog> shown = new ArrayList<Dialog>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      Context c = d.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
      if (d.isShowing() && (c == activity || !(c instanceof Activity))) shown.add(d);
    }
    return shown;
  }

  /** Each shown view with an id or a text: id, class and text; dialogs after the activity. */
  public static String describe(Activity activity) {
    StringBuilder sb = new StringBuilder("Activity " + activity.getClass().getSimpleName() + "\n");
    dump(activity.getWindow().getDecorView(), "  ", sb);
    for (Dialog d : dialogs(activity)) {
      sb.append("Dialog on top:\n");
      dump(d.getWindow().getDecorView(), "  ", sb);
    }
    return sb.toString();
  }

  private static void dump(View v, String indent, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    String id = "";
    // Only ids in the app's own resource package (0x7f) are named; framework and generated ids
    // print no name.
    if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
      try {
        id = "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
      } catch (RuntimeException ignored) {
        // no name for this id
      }
    }
    CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
    boolean has_text = text != null && text.length() > 0;
    CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
    boolean web = v instanceof WebView && ((WebView) v).getUrl() != null;
    // Views with nothing to show are not printed, but their children still are.
    if (!id.isEmpty() || has_text || hint != null || v.getContentDescription() != null || v.isClickable() || web) {
      int[] at = new int[2];
      v.getLocationOnScreen(at);
      sb.append(indent).append(id).append(v.getClass().getSimpleName());
      if (has_text) sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
      if (hint != null) sb.append(" hint \"").append(hint).append('"');
      if (web) sb.append(" page \"").append(page(((WebView) v).getUrl())).append('"');
      // The tap point is the view's centre on screen: at (100,200) with size 300x80 it prints
      // tap:250,240.
      if (v.isClickable()) sb.append(" (tap:").append(at[0] + v.getWidth() / 2).append(',').append(at[1] + v.getHeight() / 2).append(')');
      if (v.getContentDescription() != null) sb.append(" [").append(v.getContentDescription()).append(']');
      sb.append('\n');
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      // Each level indents one more space.
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + " ", sb);
    }
  }
}
