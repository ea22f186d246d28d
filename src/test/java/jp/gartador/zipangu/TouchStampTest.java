package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import com.nortadex.echosdk.StampEffectDialog;
import java.util.List;
import jp.gartador.zipangu.fragment.StampFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Backend;
import standin.StampHosts;
import standin.StandInHosts;

/** The touch stamp (seed: nec_flag on): a press of the stamp device on the stamp page, checked by the SDK and the stamp server. */
@RunWith(AppTestRunner.class)
public class TouchStampTest {
  /** Five fingers 11 to 18 mm apart (160 dpi), inside the stamp page. */
  static final String STAMP = "press:160,190 217,231 195,299 125,299 103,231";

  private int user;

  /** Opens the stamp page and waits until the SDK has authenticated and the stamp server knows the device. */
  private RootActivityImpl stampPage() throws Exception {
    user = Device.member();
    // The stamp server starts empty, so the sizes and index-0 log entries asserted below belong to
    // this test.
    StampHosts.get().reset();
    RootActivityImpl a = Device.start();
    Device.click(a, "スタンプ");
    Device.open(a, StampFragment.class);
    SharedPreferences pref = a.getPreferences();
    // A stored customer number shows the SDK has authenticated.
    Await.until(() -> !pref.getString("CUSTMER_NO", "").isEmpty() && !StampHosts.get().devices.isEmpty(), 15000);
    LaunchApp.settle(); // the SDK's answer reaches the app
    return a;
  }

  private List<Backend.Rec> stamps() {
    return Backend.get().users.get(user).stamps;
  }

  @Test
  public void aStampDevicePressAddsAStampPlusToTheCard() throws Exception {
    RootActivityImpl a = stampPage();
    LaunchApp.act(a, STAMP);
    boolean effect = false;
    // The effect dialog is already open right after the press, before any server answer.
    for (Dialog d : ShadowDialog.getShownDialogs()) effect |= d instanceof StampEffectDialog && d.isShowing();
    assertTrue("stamp effect shown", effect);

    Await.until(() -> stamps().size() == 2, 15000);
    // Index 1 is the new stamp; index 0 is the install stamp.
    assertEquals("StampPlus", stamps().get(1).get("type"));
    assertEquals(1, StampHosts.get().stamps.size());
    // An accepted press is logged with touch type "1"; a refused one gives "2".
    assertEquals("1", StampHosts.get().logs.get(0).get("tchTyp"));
    View frame = a.findViewById(R.id.stamp_frame);
    Await.until(() -> frame.findViewWithTag("STAMP_1") != null && ((ImageView) frame.findViewWithTag("STAMP_1")).getDrawable() != null, 15000);
  }

  @Test
  public void answersSentWithoutAContentTypeAreRead() throws Exception {
    // Reset in the finally block so other tests get answers with a content type.
    StampHosts.get().untyped = true;
    try {
      RootActivityImpl a = stampPage();
      LaunchApp.act(a, STAMP);
      Await.until(() -> stamps().size() == 2, 15000);
    } finally {
      StampHosts.get().untyped = false;
    }
  }

  @Test
  public void aStampServerFailureIsReportedAsAFailedStampAndTheNextPressStamps() throws Exception {
    RootActivityImpl a = stampPage();
    StandInHosts.route(ex -> {
      // A 503 with a length of -1 sends headers and no body.
      ex.sendResponseHeaders(503, -1);
      ex.close();
    }, "stamp.service.example");
    try {
      LaunchApp.act(a, STAMP);
      Device.see(a, a.getString(R.string.dialog_necstamp_authorize_error));
    } finally {
      // The route is restored before the next press, which must reach the stamp server again.
      StandInHosts.route(StampHosts.get(), "stamp.service.example");
    }
    Device.click(a, "OK");
    // Lets the app finish the failed attempt before pressing again.
    LaunchApp.settle();
    LaunchApp.act(a, STAMP);
    Await.until(() -> stamps().size() == 2, 15000);
  }

  @Test
  public void refusedPressesAddNothing() throws Exception {
    RootActivityImpl a = stampPage();
    // fingers about 5 mm apart: the SDK refuses the pattern and only logs it
    LaunchApp.act(a, "press:160,230 179,244 172,266 148,266 141,244");
    LaunchApp.settle();
    assertEquals("2", StampHosts.get().logs.get(0).get("tchTyp"));
    // four fingers: the SDK asks for the press again (S001)
    LaunchApp.act(a, "press:160,190 217,231 195,299 125,299");
    // A four-finger press is answered with a toast starting "[S001]" and no stamp.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[S001]"));
    LaunchApp.settle();
    assertEquals(0, StampHosts.get().stamps.size());

    // the stamp server no longer knows the customer: it refuses the stamp, the app says so
    StampHosts.get().customers.clear();
    // With no known customer the server refuses the stamp and the app shows the authorize error.
    LaunchApp.act(a, STAMP);
    assertNotNull(Device.see(a, a.getString(R.string.dialog_necstamp_authorize_error)));
    LaunchApp.settle();
    assertEquals(0, StampHosts.get().stamps.size());
    // Only the install stamp remains after all the refused presses.
    assertEquals(1, stamps().size());
  }
}
