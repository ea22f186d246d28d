/*
 * Checks the stamp card against the stamps the backend holds for the member. The cases are how
 * many stamps are shown, what a full card gives, a QR type written with a dot, and a smaller card
 * after a rank change. Stamps appear as views tagged STAMP_n counting from 0, so the highest tag
 * present gives the count shown. Stamps are added by posting stamp_add_request/ before or between
 * visits to the page.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import jp.gartador.zipangu.fragment.SettingFragment;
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
    // The install stamp plus four makes five: tags STAMP_0 to STAMP_4, and no STAMP_5.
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
    // Leaving and reopening the card makes the app load the sixth stamp and complete the card.
    LaunchApp.act(a, "back");
    Device.open(a, TopFragment.class);
    Device.click(a, "スタンプ");
    Device.see(a, "会員ランクがブロンズにアップしました");
    assertEquals("bronze", u.rank);
    // Completion empties the member's stamps, grants coupon 21 and raises the rank to bronze.
    assertTrue(u.stamps.isEmpty());
    assertTrue(u.coupons.stream().anyMatch(c -> c.get("coupons_id").equals("21"))); // the regular card's coupon
    View next = Device.open(a, StampFragment.class).getView();
    Device.see(a, "スタンプ9個でケーキセット無料");
    assertEquals("bronze", RootActivityImpl.user_data.getUser_StampRank());
    // The new card starts empty, so not even STAMP_0 exists.
    assertNull(next.findViewWithTag("STAMP_0"));
  }

  @Test
  public void aQrStampWrittenWithADotShowsItsImage() throws Exception {
    int id = Device.member();
    // qr.5 has a dot where other tests write qr,5; the stamp must still get an image.
    Device.post("stamp_add_request/", "users_id=" + id + "&type=qr.5&quantity=1");
    RootActivityImpl a = Device.start();
    Device.click(a, "スタンプ");
    View card = Device.open(a, StampFragment.class).getView();
    Await.until(() -> card.findViewWithTag("STAMP_1") != null && ((ImageView) card.findViewWithTag("STAMP_1")).getDrawable() != null, 15000);
  }

  @Test
  public void aCardShownAgainAfterTheRankMovedToASmallerCardKeepsNoStampBeyondIt() throws Exception {
    int id = Device.member(); // install stamp
    Backend.User u = Backend.get().users.get(id);
    // Install plus 14 makes fifteen stamps, so the silver card's tags reach STAMP_14.
    u.rank = "silver"; // 4×4
    Device.post("stamp_add_request/", "users_id=" + id + "&type=qr,5&quantity=14");
    RootActivityImpl a = Device.start();
    Device.click(a, "スタンプ");
    Device.open(a, StampFragment.class);
    Await.until(() -> a.findViewById(R.id.stamp_frame).findViewWithTag("STAMP_14") != null, 15000);

    // on the settings page the saved name brings the member's new rank, gold (4×3＋1)
    Device.click(a, "設定");
    Device.open(a, SettingFragment.class);
    Device.see(a, "License");
    // The rank changes only on the backend; saving the name makes the app fetch the profile and
    // pick up gold.
    u.rank = "gold";
    LaunchApp.act(a, "type:未設定=山田花子");
    LaunchApp.act(a, "enter");
    Await.until(() -> "gold".equals(RootActivityImpl.user_data.getUser_StampRank()), 15000);
    a.onBackPressed();
    Device.open(a, StampFragment.class);
    Device.see(a, "スタンプ13個でランチ無料");
    // Gold's card holds 4×3+1 = 13 stamps, tags STAMP_0 to STAMP_12, so STAMP_13 must not exist.
    assertNull(a.findViewById(R.id.stamp_frame).findViewWithTag("STAMP_13"));
  }
}
