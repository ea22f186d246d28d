/*
 * Drives the member screens end to end: registering from the install form with a gender, refusing
 * an unknown transfer code, and saving a card number. Each test starts the root activity, acts on
 * labels shown on screen, then checks the user records in Backend.get(). A second start must bring
 * back the same member.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageButton;
import jp.gartador.zipangu.fragment.MemberCardFragment;
import jp.gartador.zipangu.fragment.MemberFragment;
import jp.gartador.zipangu.fragment.TopFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class MemberTest {

  /** The form's own button (an image button), once the page has built its layout. */
  private static void press(RootActivityImpl a) {
    // The wait holds until the page's layout contains an ImageButton. Only then is the first one
    // in view order clicked, because clicking earlier would meet null.
    Await.until(() -> LaunchApp.first(Device.page(a).getView(), ImageButton.class) != null, 15000);
    LaunchApp.first(Device.page(a).getView(), ImageButton.class).performClick();
  }

  @Test
  public void registersFromTheInstallFormWithAttributesAndStartsAgainAsTheSameMember() throws Exception {
    // Resetting first leaves the backend with no users, which the later count of exactly one
    // relies on.
    Backend.get().reset();
    RootActivityImpl a = Device.start();
    Device.open(a, MemberFragment.class);
    press(a);
    // The first press moves the form on, and the test goes ahead only once a MemberFragment with
    // MEMBER_ID 3 in its arguments is shown. The gender choice is made there.
    Await.until(() -> Device.page(a) instanceof MemberFragment && Device.page(a).getArguments().getInt("MEMBER_ID") == 3, 15000);
    Device.click(a, "選択してください");
    Device.click(a, "女性");
    press(a);
    Device.open(a, TopFragment.class);
    // A single user proves registration ran once, and its first stamp must be of type install.
    assertEquals(1, Backend.get().users.size());
    Backend.User member = Backend.get().users.values().iterator().next();
    assertEquals("女性", member.profile.get("gender"));
    assertEquals("install", member.stamps.get(0).get("type"));

    // A new start in the same process must find the saved member instead of registering again, so
    // user_data carries the same ID.
    RootActivityImpl again = Device.start();
    Device.open(again, TopFragment.class);
    assertEquals(Integer.valueOf(member.id), RootActivityImpl.user_data.getUser_ID());
  }

  @Test
  public void unknownTransferCodeIsRefusedAndTheButtonWorksAgain() throws Exception {
    Backend.get().reset();
    Backend.get().app.put("users_property_on", "0");
    try {
      RootActivityImpl a = Device.start();
      Device.open(a, MemberFragment.class);
      Device.see(a, "引継ぎコード");
      // ZZZZZZ matches no member: the press is refused with a dialog closed by 閉じる, and no user is
      // created.
      LaunchApp.act(a, "type:引継ぎコード=ZZZZZZ");
      press(a);
      Device.click(a, "閉じる");
      assertEquals(0, Backend.get().users.size());
      // An empty code pressed after the refusal must still work, registering a fresh member whose
      // ID user_data keeps.
      LaunchApp.act(a, "type:引継ぎコード=");
      press(a);
      Device.open(a, TopFragment.class);
      assertNotNull(RootActivityImpl.user_data.getUser_ID());
    } finally {
      Backend.get().reset();
    }
  }

  @Test
  public void cardNumberTypedWithEnterIsSavedAndShownAfterARestart() throws Exception {
    int id = Device.member();
    RootActivityImpl a = Device.start();
    Device.click(a, "会員証");
    Device.open(a, MemberCardFragment.class);
    Device.see(a, "カード番号を入力");
    LaunchApp.act(a, "type:カード番号=1234567890");
    // The number is sent by the enter key alone; the wait succeeds only once the backend profile
    // holds membership_number 1234567890.
    LaunchApp.act(a, "enter");
    Await.until(() -> "1234567890".equals(Backend.get().users.get(id).profile.get("membership_number")), 15000);

    RootActivityImpl again = Device.start();
    Device.click(again, "会員証");
    Device.open(again, MemberCardFragment.class);
    Device.see(again, "1234567890");
  }
}
