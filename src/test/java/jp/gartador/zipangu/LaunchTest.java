package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import jp.gartador.zipangu.fragment.AccessFragment;
import jp.gartador.zipangu.fragment.CouponFragment;
import jp.gartador.zipangu.fragment.IntroduceFragment;
import jp.gartador.zipangu.fragment.MemberCardFragment;
import jp.gartador.zipangu.fragment.NewsFragment;
import jp.gartador.zipangu.fragment.TopFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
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
  public void servedMaintenanceFlagShowsItsNoticeAtStart() throws Exception {
    Device.member();
    Backend.get().app.put("maintenance_flg", "1");
    try {
      Device.see(Device.start(), Backend.get().app.get("maintenance_text"));
    } finally {
      Backend.get().reset();
    }
  }

  /** Each page left at once, before its worker's 400 ms wait ends, leaves the app running and takes its spinner with it. */
  @Test
  public void pagesLeftAtOnceLeaveTheAppRunningWithoutTheirSpinner() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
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
    Fragment from = Device.page(a);
    open.run();
    Await.until(() -> Device.page(a) != from && Device.page(a).isResumed(), 15000);
    a.onBackPressed();
    Thread.sleep(500);
    Await.until(() -> Device.page(a) == from && !spinning(a), 15000);
  }

  /** The activity's spinner, the last view over its frame, is shown. */
  private static boolean spinning(RootActivityImpl a) {
    ViewGroup frame = (ViewGroup) a.findViewById(R.id.content_area).getParent().getParent();
    return frame.getChildAt(frame.getChildCount() - 1).getVisibility() == View.VISIBLE;
  }
}
