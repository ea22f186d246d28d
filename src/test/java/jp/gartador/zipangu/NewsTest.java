/*
 * Checks the news list, the news detail and the favourite tab against news records on the backend.
 * Tests open the list through openNews and read the order of news IDs from the activity's
 * news_list. Unread rows are told apart by their pink background drawable. Reading a news item
 * must be stored both in the member's readNews on the backend and in the global user_data. The
 * state must survive a restart in which user_data is replaced by an empty UserData.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.gartador.zipangu.data.ShopNewsDataList;
import jp.gartador.zipangu.data.UserData;
import jp.gartador.zipangu.fragment.NewsDetailFragment;
import jp.gartador.zipangu.fragment.NewsFragment;
import jp.gartador.zipangu.fragment.WebFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class NewsTest {

  @Test
  public void listMarksUnreadNewsAndOpeningOneMarksItReadAlsoAfterARestart() throws Exception {
    int id = Device.member();
    // The controller is kept so this first activity can be paused, stopped and destroyed later in
    // the test.
    ActivityController<RootActivityImpl> c = Device.start(new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class));
    RootActivityImpl a = openNews(c.get());
    // the install-relative news joins the list, the future one stays hidden, newest first
    assertEquals(Arrays.asList(5, 2, 1), ids(a.news_list.getNewsListData()));
    // The future-dated title must not be found on screen at all.
    assertNull(LaunchApp.find(a, "夏季休業のお知らせ", false));
    assertTrue(unread(a, "春の新メニュー"));

    Device.click(a, "春の新メニュー");
    Device.open(a, NewsDetailFragment.class);
    Device.see(a, "桜ラテが新登場です。");
    // Opening the detail marks news 2 read in two places, the backend's readNews and user_data's
    // unread check. The list is checked only after both have changed.
    Await.until(() -> Backend.get().users.get(id).readNews.contains(2) && !RootActivityImpl.user_data.check_unread_news(2), 15000);
    a.onBackPressed();
    Device.open(a, NewsFragment.class);
    assertTrue(!unread(a, "春の新メニュー") && unread(a, "グランドオープンのお知らせ"));

    // With the activity destroyed and user_data emptied, only the backend can restore the read
    // state, so the check after the restart proves it was saved there.
    c.pause().stop().destroy();
    RootActivityImpl.user_data = new UserData();
    a = openNews(Device.start());
    assertTrue(!unread(a, "春の新メニュー") && unread(a, "グランドオープンのお知らせ"));
  }

  @Test
  public void favouriteTabShowsTheFavouriteShopNewsAndALinkOpensTheWebPage() throws Exception {
    int id = Device.member();
    // Making shop 11 a favourite before the start gives its news to the favourite tab only; the
    // default tab must not show it.
    Device.post("favorite_regist_request/", "users_id=" + id + "&shops_id=11");
    RootActivityImpl a = openNews(Device.start());
    assertNull(LaunchApp.find(a, "駅前店・空港店限定セール", false));
    // The tab strip is found by the class-name suffix FavoriteFrame. Child 1 opens the favourite
    // tab and child 0 returns to the full list.
    ViewGroup tabs = (ViewGroup) LaunchApp.all(Device.page(a).getView(), v -> v.getClass().getName().endsWith("FavoriteFrame")).get(0);
    tabs.getChildAt(1).performClick();
    Device.see(a, "駅前店・空港店限定セール");
    assertNull(LaunchApp.find(a, "春の新メニュー", false));
    tabs.getChildAt(0).performClick();

    Device.click(a, "グランドオープンのお知らせ");
    Device.open(a, NewsDetailFragment.class);
    String url = "https://www.zipangu-coffee.example/news/1";
    TextView link = (TextView) Device.see(a, url);
    Layout layout = link.getLayout();
    // The touch lands one character into the URL. off is the URL's start plus 1 and line is the
    // text line holding it. x is that character's horizontal position and y the middle of the
    // line, both shifted by the view's total padding into view coordinates.
    int off = link.getText().toString().indexOf(url) + 1, line = layout.getLineForOffset(off);
    float x = layout.getPrimaryHorizontal(off) + link.getTotalPaddingLeft();
    float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + link.getTotalPaddingTop();
    long t = SystemClock.uptimeMillis();
    // A down and an up 50 ms apart at one point make a tap on the link. The WebFragment it opens
    // must carry the URL as MOVE_URL.
    link.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    link.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    assertEquals(url, Device.open(a, WebFragment.class).getArguments().getString("MOVE_URL"));
  }

  @Test
  public void newsForAnotherGenderIsHiddenAndTheStepNewsHourCounts() throws Exception {
    int id = Device.member();
    // Setting the member's gender to 男性 is what keeps news 7, aimed at 女性 only, out of the list.
    Device.post("user_update_request/", "users_id=" + id + "&gender=男性");
    Backend.User u = Backend.get().users.get(id);
    // 24 * 3600 * 1000L is one day in milliseconds; the L keeps the product in long arithmetic.
    u.registered.setTime(u.registered.getTime() - 24 * 3600 * 1000L); // the step news are dated yesterday
    try {
      // The news list is changed while holding the backend's monitor, the same lock SettingTest
      // takes to read profiles.
      synchronized (Backend.get()) {
        // Record values compare as strings here, so the ID is matched against "5".
        for (Backend.Rec n : Backend.get().news) if (n.get("id").equals("5")) n.put("reserve_hour", "09");
        // News 6 has no reserve_date and first_days 0, so its date follows the member's
        // registration day, which was moved back above.
        Backend.get().news.add(Backend.Rec.of("id", 6, "title", "二日目のご案内", "delete_flag", 0, "image_id", 0, "favorite_shops_id", "",
            "content", "", "gender", "", "age", "", "users_property_param1", "", "users_property_param2", "", "reserve_date", "",
            "created", "2024-01-01 00:00:00", "target", "", "target_url", "", "first_days", 0));
        Backend.get().news.add(Backend.Rec.of("id", 7, "title", "女性限定セット", "delete_flag", 0, "image_id", 0, "favorite_shops_id", "",
            "content", "", "gender", "女性", "age", "", "users_property_param1", "", "users_property_param2", "", "reserve_date",
            "2024-05-05 09:00:00", "created", "2024-05-05 09:00:00", "target", "", "target_url", ""));
      }
      // Besides the ordering noted below, news 7 must be absent because its gender does not match
      // the member's.
      RootActivityImpl a = openNews(Device.start());
      // news 5 at 9:00 comes before news 6 at midnight of the same day
      assertEquals(Arrays.asList(5, 6, 2, 1), ids(a.news_list.getNewsListData()));
    } finally {
      // Resetting in finally undoes the changed and added news even when the assertion fails.
      Backend.get().reset();
    }
  }

  /**
   * Waits for グランドオープンのお知らせ, which every test here expects in the list, so callers know the page
   * is filled.
   */
  private static RootActivityImpl openNews(RootActivityImpl a) {
    Device.click(a, "お知らせ");
    Device.open(a, NewsFragment.class);
    Device.see(a, "グランドオープンのお知らせ");
    return a;
  }

  /** The row that shows the title has the pink background of an unread news. */
  private static boolean unread(RootActivityImpl a, String title) {
    View row = Device.see(a, title);
    while (!row.isClickable()) row = (View) row.getParent();
    // The row is the first clickable ancestor of the title's view. Robolectric's shadow tells
    // which drawable resource its background was created from.
    return Shadows.shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.news_list_bg_pink;
  }

  /**
   * Keeps the list's order, so the assertions compare the order shown on screen.
   */
  private static List<Integer> ids(List<ShopNewsDataList.ShopNewsData> news) {
    List<Integer> ids = new ArrayList<>();
    for (ShopNewsDataList.ShopNewsData n : news) ids.add(n.getNews_ID());
    return ids;
  }
}
