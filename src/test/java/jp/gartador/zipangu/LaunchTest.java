/*
 * Drives the app's root activity through its pages with a member set up on the device, checking
 * what the top screen shows, how a served theme colours its buttons, the served maintenance
 * notice, pages rebuilt after the activity is re-created, and pages left at once. Tests that
 * change the backend's app record undo it in a finally block, so later tests see the default
 * record. The private helpers are shared: turn and leave move between pages and wait, and spinning
 * tells whether the activity is still loading.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import jp.gartador.zipangu.data.FavoriteDataList;
import jp.gartador.zipangu.data.ThemaData;
import jp.gartador.zipangu.fragment.AccessFragment;
import jp.gartador.zipangu.fragment.CouponDetailFragment;
import jp.gartador.zipangu.fragment.CouponFragment;
import jp.gartador.zipangu.fragment.HistoryFragment;
import jp.gartador.zipangu.fragment.IntroduceFragment;
import jp.gartador.zipangu.fragment.MemberCardFragment;
import jp.gartador.zipangu.fragment.MemberFragment;
import jp.gartador.zipangu.fragment.NewsDetailFragment;
import jp.gartador.zipangu.fragment.NewsFragment;
import jp.gartador.zipangu.fragment.SettingDetailFragment;
import jp.gartador.zipangu.fragment.SettingFragment;
import jp.gartador.zipangu.fragment.SettingTableFragment;
import jp.gartador.zipangu.fragment.StampFragment;
import jp.gartador.zipangu.fragment.TimelineEditFragment;
import jp.gartador.zipangu.fragment.TopFragment;
import jp.gartador.zipangu.fragment.WebFragment;
import jp.gartador.zipangu.fragment.license.LicenseFragment;
import jp.gartador.zipangu.fragment.qrcodecamera.QRCodeCameraFragment;
import jp.gartador.zipangu.network.sns.PalletFacebookSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class LaunchTest {

  @Test
  public void topScreenShowsServedBannersAndButtonsAndTheirPagesOpen() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
    Device.open(a, TopFragment.class);
    for (String button : new String[] {"スタンプ", "履歴", "お知らせ", "ホームページ", "友達紹介"}) Device.see(a, button);
    ViewPager banners = (ViewPager) a.findViewById(R.id.viewPager);
    // The served banners fill the pager, so its adapter must hold exactly three pages.
    assertEquals(3, banners.getAdapter().getCount());

    Device.click(a, "お知らせ");
    Device.open(a, NewsFragment.class);
    Device.see(a, "グランドオープンのお知らせ"); // the page has built its list
    Device.click(a, "トップ");
    Device.open(a, TopFragment.class);
    Device.click(a, "クーポン");
    Device.open(a, CouponFragment.class);
  }

  @Test
  public void theColourButtonThemeGivesEachTopButtonItsOwnColour() throws Exception {
    Device.member();
    // The served theme id changes the top buttons; ThemaData built from the same id gives the
    // colours each button is expected to have.
    Backend.get().app.put("theme_id", "2");
    try {
      RootActivityImpl a = Device.start();
      Device.open(a, TopFragment.class);
      ThemaData theme = new ThemaData("2");
      assertEquals(theme.BTN_TOP_LEFT_COLOR, colour(Device.see(a, "スタンプ")));
      assertEquals(theme.BTN_TOP_RIGHT_COLOR, colour(Device.see(a, "履歴")));
      assertEquals(theme.BTN_BOTTOM_LEFT_COLOR, colour(Device.see(a, "お知らせ")));
      assertEquals(theme.BTN_BOTTOM_CENTER_COLOR, colour(Device.see(a, "ホームページ")));
      assertEquals(theme.BTN_BOTTOM_RIGHT_COLOR, colour(Device.see(a, "友達紹介")));
    } finally {
      Backend.get().reset();
    }
  }

  /**
   * The button background must be a LayerDrawable whose R.id.button_color layer is a
   * ColorDrawable; any other kind fails the test with a ClassCastException rather than a colour
   * mismatch.
   */
  private static int colour(View button) {
    return ((ColorDrawable) ((LayerDrawable) button.getBackground()).findDrawableByLayerId(R.id.button_color)).getColor();
  }

  @Test
  public void servedMaintenanceFlagShowsItsNoticeAtStart() throws Exception {
    Device.member();
    // The expected notice is read back from the same app record, so the test follows whatever
    // maintenance text the backend serves.
    Backend.get().app.put("maintenance_flg", "1");
    try {
      Device.see(Device.start(), Backend.get().app.get("maintenance_text"));
    } finally {
      Backend.get().reset();
    }
  }

  /** The screen turns (the activity is re-created) on each page: the restored page builds its view again, so does the top. */
  @Test
  public void pagesShownWhenTheActivityIsRecreatedBuildTheirViewAgain() throws Exception {
    // The member id is kept for the last check: the member page shows it padded to seven digits,
    // so 42 is looked for as "0000042".
    int id = Device.member();
    // A controller is needed, not just the activity, because turn re-creates the activity through
    // it and every step reads the current one with c.get().
    ActivityController<RootActivityImpl> c = Device.start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class));
    turn(c, AccessFragment.class, "アクセス");
    turn(c, WebFragment.class, "ホームページ");
    Device.click(c.get(), "トップ");
    // Back on the top page after a turn, the top's view must also be built again.
    assertNotNull(Device.open(c.get(), TopFragment.class).getView());
    turn(c, NewsDetailFragment.class, "お知らせ", "グランドオープンのお知らせ");
    Device.click(c.get(), "トップ");
    turn(c, NewsFragment.class, "お知らせ");
    Device.click(c.get(), "トップ");
    turn(c, CouponFragment.class, "クーポン");
    turn(c, CouponDetailFragment.class, "スクラッチでケーキ半額");
    turn(c, SettingFragment.class, "設定");
    turn(c, SettingTableFragment.class, "アプリの使い方");
    turn(c, SettingDetailFragment.class, "来店履歴", "次回来店予定とは");
    Device.click(c.get(), "トップ");
    turn(c, LicenseFragment.class, "設定", "License");
    Device.click(c.get(), "トップ");
    turn(c, StampFragment.class, "スタンプ");
    View card = Device.page(c.get()).getView();
    // The stamp card builds its buttons after loading, so the test waits for the first visible
    // ImageButton before clicking it.
    Await.until(() -> LaunchApp.first(card, ImageButton.class) != null, 15000);
    LaunchApp.first(card, ImageButton.class).performClick(); // the QR button
    turn(c, QRCodeCameraFragment.class);
    Device.click(c.get(), "トップ");
    turn(c, HistoryFragment.class, "履歴");
    turn(c, TimelineEditFragment.class, "日記を書く");
    c.get().onBackPressed();
    Device.click(c.get(), "トップ");
    turn(c, IntroduceFragment.class, "友達紹介");
    ViewGroup sns = (ViewGroup) c.get().findViewById(R.id.introduce_frame);
    // The fourth of the five share buttons is tapped only once all five exist and isTap is false.
    Await.until(() -> sns.getChildCount() == 5 && !((IntroduceFragment) Device.page(c.get())).isTap, 15000);
    sns.getChildAt(3).performClick(); // Facebook
    turn(c, PalletFacebookSender.class);
    c.get().onBackPressed();
    turn(c, MemberCardFragment.class, "会員証");
    ((MemberCardFragment) Device.page(c.get())).move_page("move_member"); // the card's reissue button
    turn(c, MemberFragment.class);
    Device.see(c.get(), String.format("%07d", id)); // the member's page, not the sign-up form
  }

  /** Clicks through to the page, turns the screen, lets the new activity load, and sees the same page built and no spinner. */
  private static void turn(ActivityController<RootActivityImpl> c, Class<? extends Fragment> type, String... clicks) {
    // Each words argument is clicked in turn, so a page two levels deep is reached through its
    // parent.
    for (String words : clicks) Device.click(c.get(), words);
    Device.open(c.get(), type);
    // The page must finish loading before the turn, or the re-created activity would restore a
    // half-loaded page.
    Await.until(() -> !spinning(c.get()), 15000);
    // Compared by identity below: only a new list object in the static field shows that the
    // re-created activity has read favourites again.
    FavoriteDataList loaded = RootActivityImpl.favorite_list;
    c.recreate();
    RootActivityImpl a = c.get();
    Await.until(() -> RootActivityImpl.favorite_list != loaded && !spinning(a), 15000); // its start ends reading favourites
    // The restored page must be of the same type and have its view built, not just the fragment
    // object kept.
    assertTrue(type.isInstance(Device.page(a)));
    assertNotNull(type.getSimpleName(), Device.page(a).getView());
  }

  /** Each page left at once, before its worker's 400 ms wait ends, leaves the app running and takes its spinner with it. */
  @Test
  public void pagesLeftAtOnceLeaveTheAppRunningWithoutTheirSpinner() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
    // Each page is opened from the page shown and left before its worker's wait ends, which ends
    // back on the page it was opened from.
    for (String tab : new String[] {"アクセス", "クーポン", "設定", "スタンプ", "履歴", "友達紹介", "会員証"}) {
      leave(a, () -> Device.click(a, tab));
    }
    Device.click(a, "アクセス");
    Device.open(a, AccessFragment.class);
    leave(a, () -> Device.click(a, "ホームページ"));
    Device.click(a, "クーポン");
    Device.open(a, CouponFragment.class);
    leave(a, () -> Device.click(a, "スクラッチでケーキ半額"));
    Device.click(a, "トップ");
    Device.click(a, "友達紹介");
    Device.open(a, IntroduceFragment.class);
    ViewGroup sns = (ViewGroup) a.findViewById(R.id.introduce_frame);
    Await.until(() -> sns.getChildCount() == 5 && !((IntroduceFragment) Device.page(a)).isTap, 15000);
    leave(a, () -> sns.getChildAt(3).performClick()); // Facebook
    Device.click(a, "会員証");
    Device.open(a, MemberCardFragment.class);
    Device.see(a, "カード番号を入力");
    leave(a, () -> ((MemberCardFragment) Device.page(a)).move_page("move_member")); // the card's reissue button
  }

  /** Opens a page from the one shown and goes back at once; the page's delayed layout then finds it gone. */
  private static void leave(RootActivityImpl a, Runnable open) throws Exception {
    // The page shown now is where the back press must return.
    Fragment from = Device.page(a);
    open.run();
    // Waiting until the new page is resumed makes sure the back press leaves a page that really
    // opened.
    Await.until(() -> Device.page(a) != from && Device.page(a).isResumed(), 15000);
    a.onBackPressed();
    // Sleeping 500 ms lets the page's 400 ms delayed layout run after the page is gone, which is
    // the case this helper tests.
    Thread.sleep(500);
    // The app must be back on the starting page with the spinner hidden; a crash or a spinner left
    // shown fails within 15 s.
    Await.until(() -> Device.page(a) == from && !spinning(a), 15000);
  }

  /** The activity's spinner, the last view over its frame, is shown. */
  private static boolean spinning(RootActivityImpl a) {
    // The frame is the content area's grandparent; its last child is taken to be the spinner laid
    // over the pages.
    ViewGroup frame = (ViewGroup) a.findViewById(R.id.content_area).getParent().getParent();
    return frame.getChildAt(frame.getChildCount() - 1).getVisibility() == View.VISIBLE;
  }
}
