/*
 * Scans generated QR codes from the stamp page and checks the stamps and refusal texts. scan
 * encodes the text as a 200 by 200 PNG, puts its path in the camera.image system property, opens
 * the stamp card and clicks its QR button. noCamera clears the property after each test so no
 * later test sees it. Each test compares the texts on screen with the member's stamp records on
 * the backend.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import jp.gartador.zipangu.fragment.StampFragment;
import jp.gartador.zipangu.fragment.qrcodecamera.QRCodeCameraFragment;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import standin.Backend;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRStampTest {
  /**
   * Each scanned picture is a new file in this folder, removed after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void noCamera() {
    System.clearProperty("camera.image");
  }

  @Test
  public void validCodeAddsItsStampsAndAOneTimeCodeIsRefusedTheSecondTime() throws Exception {
    int id = Device.member();
    Backend.User u = Backend.get().users.get(id);
    RootActivityImpl a = Device.start();
    scan(a, "101.6"); // one-time, 2 stamps
    Device.see(a, "イベント限定QRコードのスタンプを2個押しました");
    // After the first scan the member holds the install stamp plus two. STAMP_2 is then the third
    // stamp shown, and stamps index 2 has type qr,6.
    View card = Device.open(a, StampFragment.class).getView();
    Await.until(() -> card.findViewWithTag("STAMP_2") != null, 15000);
    assertEquals("qr,6", u.stamps.get(2).get("type"));
    Device.click(a, "閉じる");

    // The same code written with a comma must count as already read, leaving three stamps.
    scan(a, "101,6");
    Device.see(a, "このQRコードは読み取り済みです");
    Device.open(a, StampFragment.class);
    assertEquals(3, u.stamps.size());
  }

  @Test
  public void refusedCodesShowTheirTexts() throws Exception {
    int id = Device.member();
    RootActivityImpl a = Device.start();
    scan(a, "101.99");
    Device.click(a, "このQRコードは登録されていません");
    scan(a, "101.7"); // last year's
    Device.click(a, "このQRコードは有効期間外か、現在使えません");
    scan(a, "999.5"); // another app's code: refused on the device
    Device.see(a, "このQRコードは使えません");
    // A code refused on the device keeps the camera page open, and the backend keeps only the
    // install stamp.
    assertTrue(Device.page(a) instanceof QRCodeCameraFragment);
    assertEquals(1, Backend.get().users.get(id).stamps.size());
  }

  /** Opens the card, points the camera stand-in at a QR picture of the text and taps the card's QR button. */
  private void scan(RootActivityImpl a, String text) throws Exception {
    BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    // Set modules become black and the rest white; m.get takes x then y, the same order as setRGB.
    for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
    File f = tmp.newFile();
    ImageIO.write(img, "png", f);
    System.setProperty("camera.image", f.getPath());
    // Navigates only when the stamp page is not already shown, so a scan right after another
    // reuses it.
    if (!(Device.page(a) instanceof StampFragment)) Device.click(a, "スタンプ");
    View card = Device.open(a, StampFragment.class).getView();
    Await.until(() -> LaunchApp.first(card, ImageButton.class) != null, 15000);
    LaunchApp.first(card, ImageButton.class).performClick();
  }
}
