/*
 * Drives the coupon tab against the Backend server. Each test registers a member with
 * Device.member, starts the app, and moves through it by visible text. It then checks both the
 * screen and the Backend records the app changed. Backend records are read and edited only while
 * holding the Backend.get() monitor. The helpers at the end open a coupon's detail page, find a
 * user's coupon record by its base id, find the detail page's image buttons and scratch view, and
 * send raw touch events.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import jp.gartador.zipangu.fragment.CouponDetailFragment;
import jp.gartador.zipangu.fragment.CouponFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import standin.Backend;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponTest {

  @Test
  public void listShowsTheServedCouponsNewestFirstWithTheBirthdayCouponInTheBirthMonth() throws Exception {
    int id = Device.member();
    Calendar now = Calendar.getInstance();
    // Calendar months are 0-based, hence the +1. A member born on today's month and day of 1990 is
    // in the birth month, which is what lets the birthday coupon be served.
    Device.post("user_update_request/", "users_id=" + id + "&birthday="
        + String.format("1990/%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)));
    synchronized (Backend.get()) { // the birthday coupon listed twice shows once
      // The copy takes a new id, 99999, but keeps coupons_id 13. It is appended after the
      // original, so coupon(id, "13") still returns the original.
      Backend.Rec twice = (Backend.Rec) coupon(id, "13").clone();
      twice.put("id", "99999");
      Backend.get().users.get(id).coupons.add(twice);
    }
    RootActivityImpl a = Device.start();
    Device.click(a, "クーポン");
    Device.open(a, CouponFragment.class);
    // Four entries shows the duplicated birthday coupon counted once.
    Device.see(a, "1～4（全4件）");
    String screen = LaunchApp.describe(a);
    int sales = screen.indexOf("\"スクラッチでケーキ半額\""), normal = screen.indexOf("\"ドリンク10%オフ\"");
    int birthday = screen.indexOf("\"お誕生日ケーキプレゼント\""), install = screen.indexOf("\"ダウンロード記念 ドリンク1杯無料\"");
    // Screen positions give display order. "0 < sales" also fails when the first title is missing,
    // and a missing later title gives -1, which breaks the chain.
    assertTrue(screen, 0 < sales && sales < normal && normal < birthday && birthday < install);
  }

  @Test
  public void usingACouponMarksItUsedOnTheServerAndItLeavesTheList() throws Exception {
    int id = Device.member();
    RootActivityImpl a = detail("ドリンク10%オフ");
    Device.see(a, "残り時間");
    // Button 0 is taken as the use button, confirmed by the dialog's yes.
    buttons(a).get(0).performClick();
    Device.click(a, "はい");
    Device.open(a, CouponFragment.class);
    Device.see(a, "1～2（全2件）");
    assertNull(LaunchApp.find(a, "ドリンク10%オフ", false));
    Backend.Rec used = coupon(id, "11");
    assertEquals("1", used.get("used_flag"));
    // The server must both flag the record used and list its id as read. The app's own unread
    // check must agree.
    assertTrue(Backend.get().users.get(id).readCoupons.contains(used.num("id")));
    assertTrue(!RootActivityImpl.user_data.check_unread_coupon(used.num("id")));
  }

  @Test
  public void aRefusedUseEndsInTheErrorDialogAfterTheRetries() throws Exception {
    int id = Device.member();
    RootActivityImpl a = detail("ドリンク10%オフ");
    Device.see(a, "残り時間");
    synchronized (Backend.get()) {
      // With the record gone, the server cannot match the use request, so each try of the app
      // fails.
      Backend.get().users.get(id).coupons.remove(coupon(id, "11"));
    }
    buttons(a).get(0).performClick();
    Device.click(a, "はい");
    Device.see(a, "クーポンを利用できませんでした。通信環境をご確認ください。");
  }

  @Test
  public void aCouponWhoseCountdownRanOutIsNotOfferedForUse() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
    Calendar end = Calendar.getInstance();
    end.add(Calendar.SECOND, 10);
    synchronized (Backend.get()) {
      for (Backend.Rec b : Backend.get().couponBases) {
        // Only base 11's end moves, to 10 s from now. It is set before the tab opens, so the
        // served coupon carries the new end.
        if (b.get("id").equals("11")) b.put("expiration_date_end", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()));
      }
    }
    Device.click(a, "クーポン");
    Device.open(a, CouponFragment.class);
    Device.click(a, "ドリンク10%オフ");
    Device.open(a, CouponDetailFragment.class);
    Device.see(a, "残り時間");
    while (System.currentTimeMillis() < end.getTimeInMillis() + 1000) Thread.sleep(100); // the end passes on the shown coupon
    // Only after the end plus a 1 s margin does the use button answer with the out-of-period
    // notice.
    buttons(a).get(0).performClick();
    Device.see(a, "このクーポンは現在利用期間外です。");
  }

  @Test
  public void scratchingTheSalesCouponRecordsItAndRevealsTheCoupon() throws Exception {
    int id = Device.member();
    RootActivityImpl a = detail("スクラッチでケーキ半額");
    // The touch points come from the view's size, so the test waits until layout has given it a
    // width.
    Await.until(() -> seal(a) != null && seal(a).getWidth() > 0, 15000);
    View seal = seal(a);
    float x = seal.getWidth() / 2f, y = seal.getHeight() / 2f;
    touch(seal, MotionEvent.ACTION_DOWN, x, y);
    touch(seal, MotionEvent.ACTION_MOVE, x + 20, y);
    touch(seal, MotionEvent.ACTION_UP, x + 20, y);
    // A 20 px stroke from the centre alone does not record the scratch; the flag stays "0".
    assertEquals("0", coupon(id, "12").get("scratched_flag"));
    touch(seal, MotionEvent.ACTION_DOWN, x, y); // a scratched spot
    Device.see(a, "スクラッチでケーキ半額。店員にこの画面をお見せください。");
    assertEquals("1", coupon(id, "12").get("scratched_flag"));
    // A null seal means the scratch view has left the detail frame once the coupon is revealed.
    assertNull(seal(a));
    a.onBackPressed();
    Device.open(a, CouponFragment.class);
  }

  @Test
  public void theReserveButtonDialsTheReserveNumber() throws Exception {
    Device.member();
    // The tel number is set before detail() starts the app, so the served app record carries it.
    Backend.get().app.put("reserve_tel", "0399998888");
    RootActivityImpl a = detail("ドリンク10%オフ");
    Device.see(a, "残り時間");
    buttons(a).get(1).performClick();
    Device.see(a, "0399998888");
    Device.click(a, "はい");
    // The dial activity starts some time after the confirm, so the test polls the next started
    // activity.
    Await.until(() -> shadowOf(a).peekNextStartedActivity() != null, 15000);
    Intent dial = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:0399998888", dial.getDataString());
  }

  /** Opens the coupon tab and the coupon with the title. */
  private static RootActivityImpl detail(String title) {
    RootActivityImpl a = Device.start();
    Device.click(a, "クーポン");
    Device.open(a, CouponFragment.class);
    Device.click(a, title);
    Device.open(a, CouponDetailFragment.class);
    return a;
  }

  private static Backend.Rec coupon(int user, String base) {
    synchronized (Backend.get()) {
      // Returns the first record with a matching coupons_id, scanned under the Backend lock. An
      // AssertionError follows when none matches.
      for (Backend.Rec c : Backend.get().users.get(user).coupons) if (c.get("coupons_id").equals(base)) return c;
    }
    throw new AssertionError("no coupon " + base);
  }

  private static List<View> buttons(RootActivityImpl a) {
    // The buttons come in the order LaunchApp.all yields them; the tests use index 0 for use and
    // index 1 for reserve.
    return LaunchApp.all(a.findViewById(R.id.coupon_detail_frame), v -> v instanceof ImageButton);
  }

  private static View seal(RootActivityImpl a) {
    List<View> out = LaunchApp.all(a.findViewById(R.id.coupon_detail_frame), v -> v instanceof CouponDetailFragment.ScratchView);
    return out.isEmpty() ? null : out.get(0);
  }

  private static void touch(View v, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are both now, with no meta state; each call makes one
    // single-pointer event at (x, y).
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }
}
