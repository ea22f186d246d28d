/*
 * Tests the settings page: profile fields, switches, help pages and a choice list across a
 * configuration change. The tests type, tap and return activity results as a user would, then wait
 * until the backend's profile or favourites match. They then destroy the activity, replace the
 * global user_data and start again to check that the page reads the values back. field and
 * favourites read the backend under its lock.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import jp.gartador.zipangu.data.UserData;
import jp.gartador.zipangu.fragment.SettingDetailFragment;
import jp.gartador.zipangu.fragment.SettingFragment;
import jp.gartador.zipangu.fragment.SettingTableFragment;
import jp.gartador.zipangu.fragment.license.LicenseFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class SettingTest {

  @Test
  public void profileNameGenderBirthdayAndPhotoAreSavedAndShownAfterRestart() throws Exception {
    int id = Device.member();
    ActivityController<RootActivityImpl> c = start();
    RootActivityImpl a = c.get();
    settings(a);
    // The member ID is shown zero-padded to seven digits, for example 42 as 0000042.
    Device.see(a, String.format("%07d", id));

    // The name field is found by 未設定 and submitted with the enter key.
    EditText name = (EditText) LaunchApp.find(a, "未設定", true);
    name.setText("山田花子");
    name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    hinted(a, "未設定").get(1).performClick(); // gender
    View item = Device.see(a, "女性");
    ListView list = (ListView) item.getParent();
    // The choice goes through the ListView so its item click listener runs as for a tap.
    list.performItemClick(item, list.getPositionForView(item), 0);
    LaunchApp.find(a, "誕生日を選択", true).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The positive button accepts the picker's preset date and yes confirms it. The test checks
    // only that some yyyy/MM/dd date was saved.
    Device.click(a, a.getString(R.string.dialog_button_yes));
    // The photo is a PNG written from the embedded Base64 data into a temporary file.
    File photo = File.createTempFile("photo", ".png");
    Files.write(photo.toPath(), Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
    View frame = (View) a.findViewById(R.id.setting_frame);
    ((ViewGroup) frame).getChildAt(1).performClick(); // the profile photo
    // The activity started for a result is answered with RESULT_OK and the file's URI, as a
    // gallery app would.
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

    // The wait covers all four saves; an image_id other than 0 shows the photo reached the
    // backend.
    Await.until(() -> field(id, "name").equals("山田花子") && field(id, "gender").equals("女性")
        && field(id, "birthday").matches("\\d{4}/\\d{2}/\\d{2}") && !field(id, "image_id").equals("0"), 15000);
    String birthday = field(id, "birthday"), image = field(id, "image_id");

    c.pause().stop().destroy();
    // An empty UserData makes the restarted page load everything from the backend.
    RootActivityImpl.user_data = new UserData();
    a = start().get();
    settings(a);
    assertEquals("山田花子", ((EditText) LaunchApp.find(a, "未設定", true)).getText().toString());
    Device.see(a, "女性");
    Device.see(a, birthday);
    assertEquals(image, String.valueOf(RootActivityImpl.user_data.getUser_Image_ID()));
  }

  @Test
  public void newsAndFavouriteSwitchesAreSavedAndShownAfterRestart() throws Exception {
    int id = Device.member();
    ActivityController<RootActivityImpl> c = start();
    RootActivityImpl a = c.get();
    settings(a);
    List<SeekBar> sw = switches(a); // main shop, station, airport, then the news switch
    assertEquals(4, sw.size());

    // Switch 3 off must set notice to 0, and switch 1 on must add shop 11 both on the backend and
    // in favorite_list.
    slide(sw.get(3), false);
    slide(sw.get(1), true);
    Await.until(() -> field(id, "notice").equals("0") && RootActivityImpl.favorite_list.getFavorite_Ids().contains(11), 15000);
    assertEquals(1, favourites(id));
    slide(sw.get(2), true);
    Await.until(() -> favourites(id) == 2, 15000); // each switch sends its own request: off only after on has landed
    slide(sw.get(2), false);
    // Turning the same switch off removes one favourite, leaving one on the backend and one
    // locally.
    Await.until(() -> favourites(id) == 1 && RootActivityImpl.favorite_list.getFavorite_Ids().size() == 1, 15000);

    c.pause().stop().destroy();
    RootActivityImpl.user_data = new UserData();
    a = start().get();
    settings(a);
    sw = switches(a);
    // Progress 0 means off and getMax means on, so each switch must show the state read back after
    // the restart.
    assertEquals(0, sw.get(3).getProgress());
    assertEquals(sw.get(1).getMax(), sw.get(1).getProgress());
    assertEquals(0, sw.get(2).getProgress());
  }

  @Test
  public void faqHowtoLicenceAndGuidePagesOpen() throws Exception {
    Device.member();
    RootActivityImpl a = start().get();
    settings(a);

    Device.click(a, "よくあるご質問");
    Device.open(a, SettingTableFragment.class);
    Device.see(a, "推奨環境を教えて下さい。");
    a.onBackPressed();
    Device.open(a, SettingFragment.class);
    Device.click(a, "アプリの使い方");
    Device.open(a, SettingTableFragment.class);
    Device.click(a, "来店履歴");
    Device.click(a, "次回来店予定とは");
    Device.open(a, SettingDetailFragment.class);
    a.onBackPressed();
    a.onBackPressed();
    Device.open(a, SettingFragment.class);
    Device.click(a, "License");
    Device.open(a, LicenseFragment.class);
    Device.see(a, "Apache License");
    a.onBackPressed();
    Device.open(a, SettingFragment.class);

    Device.click(a, "アプリガイド");
    // The guide is a ViewPager with three pages; the wait confirms a page image view has been
    // built.
    ViewPager guide = (ViewPager) a.findViewById(R.id.guide_pager);
    assertEquals(3, guide.getAdapter().getCount());
    Await.until(() -> guide.findViewById(R.id.page_image) != null, 15000);
    a.onBackPressed();
    // Back closes the guide and returns to the settings page.
    assertNull(a.findViewById(R.id.guide_pager));
    assertTrue(Device.page(a) instanceof SettingFragment);
  }

  @Test
  public void aChoiceListOpenWhenTheScreenTurnsIsClosed() throws Exception {
    Device.member();
    ActivityController<RootActivityImpl> c = start();
    settings(c.get());
    hinted(c.get(), "未設定").get(1).performClick(); // gender
    Device.see(c.get(), "女性");
    // recreate rebuilds the activity as a screen turn would. The choice list tagged spinner must
    // be gone from the new fragment manager, and settings must stay shown.
    c.recreate();
    RootActivityImpl a = c.get();
    Await.until(() -> a.getSupportFragmentManager().findFragmentByTag("spinner") == null, 15000);
    assertTrue(Device.page(a) instanceof SettingFragment);
  }

  private static ActivityController<RootActivityImpl> start() {
    return Device.start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class));
  }

  /** Opens the settings tab and waits until its page is built. */
  private static void settings(RootActivityImpl a) {
    Device.click(a, "設定");
    Device.open(a, SettingFragment.class);
    Device.see(a, "License");
  }

  /**
   * Reads under the backend's monitor, the lock NewsTest also holds while changing backend
   * records.
   */
  private static String field(int id, String key) {
    synchronized (Backend.get()) {
      return Backend.get().users.get(id).profile.get(key);
    }
  }

  private static int favourites(int id) {
    synchronized (Backend.get()) {
      return Backend.get().users.get(id).favorites.size();
    }
  }

  /** A user's tap at the left (off) or right (on) end of a switch. */
  private static void slide(SeekBar sw, boolean on) {
    // x is the rightmost pixel for on or 0 for off, and y is the vertical middle. A down and an up
    // 50 ms apart there make a tap.
    float x = on ? sw.getWidth() - 1 : 0, y = sw.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    sw.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static List<SeekBar> switches(RootActivityImpl a) {
    // Seekbars are gathered in view-tree order, which fixes the indexes the tests use.
    return LaunchApp.all(a.getWindow().getDecorView(), v -> v instanceof SeekBar);
  }

  /**
   * String.valueOf turns a missing hint into "null", so views without a hint never match.
   */
  private static List<View> hinted(RootActivityImpl a, String hint) {
    return LaunchApp.all(a.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
        && hint.equals(String.valueOf(((android.widget.TextView) v).getHint())));
  }
}
