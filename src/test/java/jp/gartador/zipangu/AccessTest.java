/*
 * Drives the access tab under Robolectric. Each test opens the tab from the footer, then checks
 * the shop details, the map picture, a branch page, the web link, or the intents started by the
 * call, map and mail controls. Every test first calls Device.member and reads data served by
 * Backend; the third test edits that data before the app starts, so the screen shows the change.
 * Background work is awaited through Await.until with a 15 s limit.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import java.util.List;
import jp.gartador.zipangu.fragment.AccessFragment;
import jp.gartador.zipangu.fragment.WebFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.Backend;
import standin.StaticMap;

@RunWith(AppTestRunner.class)
public class AccessTest {

  /** The footer's access tab, as a member would open it. */
  private static RootActivityImpl access() {
    RootActivityImpl a = Device.start();
    Device.click(a, "アクセス");
    Device.open(a, AccessFragment.class);
    return a;
  }

  /** The call and map buttons above the shop's frame, in that order. */
  /** Waits for the shop's map picture (the last view of the frame that holds the shop's name). */
  private static void seeMap(RootActivityImpl a, String shopName, String centre) {
    ViewGroup frame = (ViewGroup) Device.see(a, shopName).getParent();
    // Relies on the map being the frame's last child; reordering the frame's children breaks this
    // lookup.
    ImageView map = (ImageView) frame.getChildAt(frame.getChildCount() - 1);
    Await.until(() -> map.getDrawable() != null, 15000);
    assertTrue(StaticMap.centres.contains(centre));
  }

  /** The next activity the app starts (dialog buttons hand their clicks on through the main looper). */
  private static Intent started(RootActivityImpl a) {
    Await.until(() -> shadowOf(a).peekNextStartedActivity() != null, 15000);
    // peek waits without consuming, then get removes the intent, so the next call sees the
    // following one.
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void accessTabShowsTheServedShopItsMapAndBranchesAndABranchOpens() throws Exception {
    Device.member();
    RootActivityImpl a = access();
    for (String s : new String[] {"1990年創業の自家焙煎珈琲店です。", "100-0005\n東京都千代田区丸の内1-1-1", "0312345678",
        "10:00～20:00", "水曜日", "ホームページ", "メールを送る", "ジパング珈琲 空港店"}) Device.see(a, s);
    seeMap(a, "ジパング珈琲 本店", "35.681236,139.767125");

    // Kept to detect the page change, since the branch opens as a new fragment.
    Fragment main = Device.page(a);
    Device.click(a, "ジパング珈琲 駅前店");
    // Waits for a different page that is also resumed, so its views exist before the lookups.
    Await.until(() -> Device.page(a) != main && Device.page(a).isResumed(), 15000);
    Device.see(a, "100-0006\n東京都千代田区有楽町2-2-2");
    Device.see(a, "0311112222");
    seeMap(a, "ジパング珈琲 駅前店", "35.675069,139.763328");
    // The branch page must not list the other branch.
    assertNull(LaunchApp.find(a, "ジパング珈琲 空港店", false));

    Device.click(a, "ホームページ");
    WebFragment web = Device.open(a, WebFragment.class);
    assertEquals("https://www.zipangu-coffee.example/shop/11", web.getArguments().getString("MOVE_URL"));
  }

  @Test
  public void callMapAndMailStartTheirIntents() throws Exception {
    Device.member();
    RootActivityImpl a = access();
    Device.see(a, "0312345678");
    // Collects the ImageButtons in access_frame in layout order: index 0 is the call button and
    // index 1 the map button.
    List<ImageButton> b = LaunchApp.all(a.findViewById(R.id.access_frame), v -> v instanceof ImageButton);

    b.get(0).performClick();
    // The call button asks for confirmation first; the dial intent follows only after this answer.
    Device.click(a, "はい");
    Intent call = started(a);
    assertEquals(Intent.ACTION_DIAL, call.getAction());
    assertEquals("tel:0312345678", call.getDataString());

    b.get(1).performClick();
    Intent map = started(a);
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    // Decoded because the data string is URI-encoded; the geo URI centres on the shop's
    // coordinates and labels them with its name.
    assertEquals("geo:35.681236,139.767125?q=35.681236,139.767125(ジパング珈琲 本店)", Uri.decode(map.getDataString()));

    Device.click(a, "メールを送る");
    Intent mail = started(a);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:info@zipangu-coffee.example", mail.getDataString());
  }

  @Test
  public void aShopWithoutNumberTellsSoAndTheCallGoesToTheReservationNumber() throws Exception {
    Device.member();
    // Changed before the app starts, so the loaded shop data already lacks a number.
    Backend.get().shops.get(0).put("tel", "");
    Backend.get().app.put("reserve_tel", "0399998888");
    RootActivityImpl a = access();
    Device.see(a, "水曜日");
    LaunchApp.all(a.findViewById(R.id.access_frame), v -> v instanceof ImageButton).get(0).performClick();
    Device.see(a, "電話番号が登録されていません。");
    Device.click(a, "閉じる");
    assertEquals("tel:0399998888", started(a).getDataString());
  }
}
