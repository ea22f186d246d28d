package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import jp.gartador.zipangu.data.ThemaData;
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
  public void theColourButtonThemeGivesEachTopButtonItsOwnColour() throws Exception {
    Device.member();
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

  private static int colour(View button) {
    return ((ColorDrawable) ((LayerDrawable) button.getBackground()).findDrawableByLayerId(R.id.button_color)).getColor();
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
