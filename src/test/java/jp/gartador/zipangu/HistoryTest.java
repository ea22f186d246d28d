/*
 * Exercises the history page's calendar. It covers planned visits made in the app or posted
 * straight to the Backend, their marks in the month grid, and their alarms for 20:00 on the
 * evening before. It also covers diary entries with a picked photo, the boot broadcast's wake
 * lock, and which date the reserve button hands on. Some tests stop the first activity and start a
 * new one to show that the data comes back from the server. The helpers find calendar parts by the
 * order of children in history_frame, by cell text and colour, or by a tag built from the grid
 * index. A change of layout order breaks them.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import jp.gartador.zipangu.common.method.ReceiveActivity;
import jp.gartador.zipangu.fragment.HistoryFragment;
import jp.gartador.zipangu.fragment.ReserveFragment;
import jp.gartador.zipangu.fragment.TimelineEditFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class HistoryTest {

  @Test
  public void plannedVisitIsMarkedAndRemindedTheEveningBeforeAndRemovalClearsBoth() throws Exception {
    int user = Device.member();
    Calendar visit = Calendar.getInstance();
    // Two days ahead keeps the reminder evening after now: it falls tomorrow at 20:00.
    visit.add(Calendar.DATE, 2);
    ActivityController<RootActivityImpl> c = Device.start(new Intent(app(), RootActivityImpl.class));
    RootActivityImpl a = c.get();
    // openDay turns to the next month when the visit falls there.
    openDay(a, visit);
    Device.open(a, ReserveFragment.class);
    LaunchApp.act(a, "type:メモ=Dinner");
    Device.click(a, "保存");
    Device.open(a, HistoryFragment.class);

    // The server keeps reserve_date zero-padded to yyyy-MM-dd, unlike the y/M/d the buttons hand
    // on.
    String day = String.format("%04d-%02d-%02d", visit.get(Calendar.YEAR), visit.get(Calendar.MONTH) + 1, visit.get(Calendar.DATE));
    List<Backend.Rec> reserves = Backend.get().users.get(user).reserves;
    assertEquals(1, reserves.size());
    assertEquals(day, reserves.get(0).get("reserve_date"));
    assertEquals("Dinner", reserves.get(0).get("comment"));
    assertTrue(marked(a, "reserve_", visit));

    // The alarm shadow is kept so the same one can be checked again after the restart and removal.
    ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
    Calendar evening = (Calendar) visit.clone();
    evening.add(Calendar.DATE, -1);
    evening.set(Calendar.HOUR_OF_DAY, 20);
    evening.set(Calendar.MINUTE, 0);
    evening.set(Calendar.SECOND, 0);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertNotNull(alarm);
    // Only hour, minute and second are zeroed, so evening keeps the milliseconds of now. Whole
    // seconds are compared on both sides to drop them.
    assertEquals(evening.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
    // The reminder's PendingIntent must target ReceiveActivity.
    assertEquals(ReceiveActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    // after a restart the visit is served again and can be removed
    c.pause().stop().destroy();
    a = Device.start(new Intent(app(), RootActivityImpl.class)).get();
    openDay(a, visit);
    Device.open(a, ReserveFragment.class);
    Device.see(a, "Dinner");
    Device.click(a, "この予定を削除");
    Device.open(a, HistoryFragment.class);
    // reserves is the Backend's own list. Removal leaves the record at index 0 with delete_flag
    // "1" rather than taking it out.
    assertEquals("1", reserves.get(0).get("delete_flag"));
    assertFalse(marked(a, "reserve_", visit));
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test
  public void everyPlannedVisitIsRemindedTheEveningBefore() throws Exception {
    int user = Device.member();
    List<Long> evenings = new ArrayList<>();
    // Visits 2 and 5 days out are posted with 1-based months. For each, the expected trigger is
    // the day before at 20:00, in seconds.
    for (int days : new int[] {2, 5}) {
      Calendar visit = Calendar.getInstance();
      visit.add(Calendar.DATE, days);
      Device.post("reserve_add_request/", "users_id=" + user + "&year=" + visit.get(Calendar.YEAR) + "&month=" + (visit.get(Calendar.MONTH) + 1)
          + "&date=" + visit.get(Calendar.DATE) + "&start_time=18:00&end_time=19:00&comment=Dinner");
      visit.add(Calendar.DATE, -1);
      visit.set(Calendar.HOUR_OF_DAY, 20);
      visit.set(Calendar.MINUTE, 0);
      visit.set(Calendar.SECOND, 0);
      evenings.add(visit.getTimeInMillis() / 1000);
    }
    RootActivityImpl a = Device.start();
    // Alarms are read only after the history page has loaded, after the app has fetched the posted
    // visits.
    history(a);
    List<Long> set = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      set.add(alarm.triggerAtTime / 1000);
    }
    // The scheduled order is not assumed; sorting matches the list built ascending, 2 days then 5.
    Collections.sort(set);
    assertEquals(evenings, set);
  }

  @Test
  public void bootLeavesNoWakeLockHeld() {
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The main looper is idled so the boot receiver runs before the wake lock is checked.
    ShadowLooper.idleMainLooper();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void diaryEntryWithPickedPhotoIsUploadedSavedReopenedAndRemoved() throws Exception {
    int user = Device.member();
    // Taken before the app starts, so a save that crosses midnight can still be matched to its
    // day.
    Calendar before = Calendar.getInstance();
    ActivityController<RootActivityImpl> c = Device.start(new Intent(app(), RootActivityImpl.class));
    RootActivityImpl a = c.get();
    history(a);
    Device.click(a, "日記を書く");
    Device.open(a, TimelineEditFragment.class);

    // The first image slot opens a picker for any image type, checked on the started intent.
    slot(a).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    // An image from the app's own resources, resolved against the working directory.
    File photo = new File("src/main/res/drawable-nodpi/icon.png").getAbsoluteFile();
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    // "&", "=" and "%" must reach the server intact through the form body.
    LaunchApp.act(a, "type:コメント=Fish & chips = 100%");
    Device.click(a, "保存");
    Device.open(a, HistoryFragment.class);

    List<Backend.Rec> timeline = Backend.get().users.get(user).timeline;
    Backend.Rec entry = timeline.get(timeline.size() - 1);
    Calendar today = Calendar.getInstance(); // the save ran between before and now, maybe across midnight
    // If the entry's day equals the day at start, that is today; otherwise the save ran past
    // midnight and now's day holds.
    if (entry.num("date") == before.get(Calendar.DATE)) today = before;
    assertEquals("Fish & chips = 100%", entry.get("content"));
    assertEquals(today.get(Calendar.DATE), entry.num("date"));
    int image = entry.num("image1_id");
    assertTrue(image > 0);
    // image_request returns the uploaded bytes; both sides are read as UTF-8 text and compared.
    assertEquals(new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8), Device.post("image_request/", "id=" + image));
    assertTrue(marked(a, "timeline_", today));

    // after a restart the entry opens with its comment and photo, and can be removed
    c.pause().stop().destroy();
    a = Device.start(new Intent(app(), RootActivityImpl.class)).get();
    history(a);
    Device.click(a, "日記を書く");
    Device.open(a, TimelineEditFragment.class);
    assertEquals("Fish & chips = 100%", ((EditText) LaunchApp.find(a, "コメントを入力", true)).getText().toString());
    final ImageView first = slot(a);
    // The photo loads after the page shows, so the test polls for a drawable.
    Await.until(() -> first.getDrawable() != null, 15000);
    deleteButton(a).performClick();
    Device.open(a, HistoryFragment.class);
    assertEquals(-1, entry.num("image1_id"));
    // Removal leaves the record in place, with image1_id -1 and content a single space.
    assertEquals(" ", entry.get("content"));
    assertFalse(marked(a, "timeline_", today));
  }

  @Test
  public void theReserveButtonTakesTheDayOfTheTappedCellAndATurnedMonthDropsTheSelection() throws Exception {
    int user = Device.member();
    Calendar planned = Calendar.getInstance(); // another day of this month, with a planned visit
    // Yesterday, or tomorrow when today is the 1st, so the planned day always stays in this month.
    planned.add(Calendar.DATE, planned.get(Calendar.DATE) == 1 ? 1 : -1);
    Device.post("reserve_add_request/", "users_id=" + user + "&year=" + planned.get(Calendar.YEAR) + "&month="
        + (planned.get(Calendar.MONTH) + 1) + "&date=" + planned.get(Calendar.DATE) + "&start_time=12:00&end_time=13:00&comment=Dinner");
    RootActivityImpl a = Device.start();
    history(a);
    ViewGroup frame = (ViewGroup) a.findViewById(R.id.history_frame);
    // The fifth ImageView in the frame is taken as the selection highlight.
    View highlight = child(frame, ImageView.class, 4);
    tapDay(a, planned);
    assertEquals(View.VISIBLE, highlight.getVisibility());
    // to the next month and back: the highlight and the selection go, today is selected
    child(frame, ImageButton.class, 1).performClick();
    child(frame, ImageButton.class, 0).performClick();
    assertEquals(View.INVISIBLE, highlight.getVisibility());

    // the next month with nothing tapped: a new plan for today, not the planned day's plan
    tapDay(a, planned);
    child(frame, ImageButton.class, 1).performClick();
    child(frame, ImageButton.class, 2).performClick();
    Bundle args = Device.open(a, ReserveFragment.class).getArguments();
    // RESERVE_ID -1 means a new plan; the planned visit's id would show a dropped selection
    // leaking through.
    assertEquals(-1, args.getInt("RESERVE_ID"));
    assertEquals(date(Calendar.getInstance()), args.getString("RESERVE_DATE"));
    a.onBackPressed();
    Device.open(a, HistoryFragment.class);

    // the grid's last cell is greyed: a day of the month after the shown one
    Calendar last = Calendar.getInstance();
    last.set(Calendar.DATE, 1);
    last.add(Calendar.MONTH, 1);
    // The grid has 42 cells, and the computation takes it as showing next month. DAY_OF_WEEK - 1
    // is the 1st's column, with Sunday 0. If the 1st is a Wednesday (column 3), the last cell is
    // the 1st plus 38 days.
    last.add(Calendar.DATE, 41 - (last.get(Calendar.DAY_OF_WEEK) - 1));
    tap(a, child(frame, TextView.class, 42));
    child(frame, ImageButton.class, 2).performClick();
    assertEquals(date(last), Device.open(a, ReserveFragment.class).getArguments().getString("RESERVE_DATE"));
  }

  /** Opens the history, turns to the day's month, taps the day and the reserve button. */
  private static void openDay(RootActivityImpl a, Calendar day) {
    history(a);
    ViewGroup frame = (ViewGroup) a.findViewById(R.id.history_frame);
    Calendar now = Calendar.getInstance();
    // Turns only once, so the day can be at most one month ahead.
    if (now.get(Calendar.MONTH) != day.get(Calendar.MONTH)) child(frame, ImageButton.class, 1).performClick();
    tapDay(a, day);
    child(frame, ImageButton.class, 2).performClick();
  }

  /** Taps the day in the shown month's calendar. */
  private static void tapDay(RootActivityImpl a, Calendar day) {
    ViewGroup frame = (ViewGroup) a.findViewById(R.id.history_frame);
    TextView cell = null;
    for (int i = 0; i < frame.getChildCount(); i++) {
      View v = frame.getChildAt(i);
      // Greyed cells hold days of a neighbouring month with the same number, so they are skipped.
      // The last matching cell wins.
      if (v instanceof TextView && ((TextView) v).getText().toString().equals(String.valueOf(day.get(Calendar.DATE)))
          && ((TextView) v).getCurrentTextColor() != Color.LTGRAY) cell = (TextView) v;
    }
    tap(a, cell);
  }

  private static void tap(RootActivityImpl a, View v) {
    int[] at = new int[2];
    v.getLocationOnScreen(at);
    // The tap lands on the view's centre in screen coordinates, as a finger would.
    LaunchApp.act(a, "tap:" + (at[0] + v.getWidth() / 2) + "," + (at[1] + v.getHeight() / 2));
  }

  /** The date as the calendar's buttons hand it on (y/M/d). */
  private static String date(Calendar day) {
    // Months are 1-based and unpadded, so the 2nd of March gives month 3 and day 2.
    return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE);
  }

  /** Opens the history and waits for its calendar. */
  private static void history(RootActivityImpl a) {
    Device.click(a, "履歴");
    Device.open(a, HistoryFragment.class);
    // The year label appearing is taken as the calendar being drawn.
    Device.see(a, Calendar.getInstance().get(Calendar.YEAR) + "年");
  }

  /** Whether the calendar shows the mark (reserve_ or timeline_) of the day in its month's grid. */
  private static boolean marked(RootActivityImpl a, String kind, Calendar day) {
    Calendar first = (Calendar) day.clone();
    first.set(Calendar.DATE, 1);
    // The tag index is the 1st's column plus day - 1. If a month starts on a Tuesday (column 2),
    // day 10 gives reserve_11.
    View v = a.findViewById(R.id.history_frame).findViewWithTag(kind + (first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DATE) - 1));
    return v != null && v.getVisibility() == View.VISIBLE;
  }

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  private static ImageView slot(RootActivityImpl a) {
    return (ImageView) child((ViewGroup) a.findViewById(R.id.timeline_edit_frame), ImageView.class, 0);
  }

  private static View deleteButton(RootActivityImpl a) {
    return child((ViewGroup) a.findViewById(R.id.timeline_edit_frame), ImageButton.class, 0);
  }

  private static View child(ViewGroup g, Class<?> type, int n) {
    for (int i = 0; i < g.getChildCount(); i++) {
      // n counts down only on matches of the type, so n is the 0-based rank among those children.
      if (type.isInstance(g.getChildAt(i)) && n-- == 0) return g.getChildAt(i);
    }
    throw new AssertionError("no " + type.getSimpleName() + " " + n);
  }
}
