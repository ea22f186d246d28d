package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import jp.gartador.zipangu.fragment.CouponFragment;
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
}
