package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import jp.gartador.zipangu.fragment.StampFragment;
import jp.gartador.zipangu.fragment.TopFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class StampTest {

  @Test
  public void cardShowsServedStampsAndAFullCardGivesCouponRankUpAndNewCard() throws Exception {
    int id = Device.member(); // install stamp
    Device.post("stamp_add_request/", "users_id=" + id + "&type=qr,5&quantity=4");
    Backend.User u = Backend.get().users.get(id);
    RootActivityImpl a = Device.start();
    Device.click(a, "スタンプ");
    View card = Device.open(a, StampFragment.class).getView();
    Device.see(a, "スタンプ6個でドリンク1杯無料");
    Await.until(() -> card.findViewWithTag("STAMP_4") != null, 15000);
    assertNull(card.findViewWithTag("STAMP_5"));
    Await.until(() -> u.stampSeen == 5, 15000); // shown stamps are stored as seen

    // the sixth stamp fills the regular 3×2 card: it completes when the card is shown
    Device.post("stamp_add_request/", "users_id=" + id + "&type=qr,5&quantity=1");
    LaunchApp.act(a, "back");
    Device.open(a, TopFragment.class);
    Device.click(a, "スタンプ");
    Device.see(a, "会員ランクがブロンズにアップしました");
    assertEquals("bronze", u.rank);
    assertTrue(u.stamps.isEmpty());
    assertTrue(u.coupons.stream().anyMatch(c -> c.get("coupons_id").equals("21"))); // the regular card's coupon
    View next = Device.open(a, StampFragment.class).getView();
    Device.see(a, "スタンプ9個でケーキセット無料");
    assertEquals("bronze", RootActivityImpl.user_data.getUser_StampRank());
    assertNull(next.findViewWithTag("STAMP_0"));
  }
}
