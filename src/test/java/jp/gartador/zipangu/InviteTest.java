/*
 * Tests the introduce page's sharing of the invite message by Twitter, Facebook and LINE. Before
 * each test, introducePage resets TwitterStandIn's record and clears the Facebook token. It then
 * registers a member and opens the page, waiting until its frame holds five children. LINE,
 * TWITTER and FACEBOOK are indexes of the page's buttons in that frame. share() waits for the page
 * to take taps, opens the SNS dialog found by its tag, and checks that it is fullscreen. It may
 * type text into the dialog, then taps its share button.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.gartador.zipangu.fragment.IntroduceFragment;
import jp.gartador.zipangu.fragment.SNSDialogFragment;
import jp.gartador.zipangu.network.sns.PalletFacebookSender;
import jp.gartador.zipangu.network.sns.TwitterRequestLoader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import standin.TwitterStandIn;

/** The introduce page: sharing the invite message by Twitter (PIN sign-in), Facebook and LINE. */
@RunWith(AppTestRunner.class)
public class InviteTest {
  /**
   * Child indexes in introduce_frame, not ids; a layout change shifts them.
   */
  static final int LINE = 1, TWITTER = 2, FACEBOOK = 3;
  int id;
  RootActivityImpl a;

  @Before
  public void introducePage() throws Exception {
    TwitterStandIn.get().reset();
    AccessToken.setCurrentAccessToken(null);
    id = Device.member();
    a = Device.start();
    Device.click(a, "友達紹介");
    Device.open(a, IntroduceFragment.class);
    // Five children is taken as the page having built its buttons.
    Await.until(() -> frame().getChildCount() == 5, 15000);
  }

  ViewGroup frame() {
    return (ViewGroup) a.findViewById(R.id.introduce_frame);
  }

  /** Taps an SNS button of the page, then the share button of the dialog it opens (after typing text, when given). */
  void share(int button, String text) {
    // The page's isTap must read false before a button is tapped again.
    Await.until(() -> !((IntroduceFragment) Device.page(a)).isTap, 15000);
    frame().getChildAt(button).performClick();
    Await.until(() -> dialog() != null && dialog().isShowing(), 15000);
    assertTrue((dialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    ViewGroup box = (ViewGroup) dialog().findViewById(R.id.sns_dialog_frame);
    // Child 2 is the text box and child 5 the share button. A null text leaves the message the
    // dialog holds.
    if (text != null) ((EditText) box.getChildAt(2)).setText(text);
    box.getChildAt(5).performClick();
  }

  Dialog dialog() {
    SNSDialogFragment f = (SNSDialogFragment) a.getSupportFragmentManager().findFragmentByTag("recover");
    // Null until a dialog fragment has been added under the "recover" tag.
    return f == null ? null : f.getDialog();
  }

  @Test
  public void twitterSignsInWithThePinOnceThenPostsTheInviteMessage() throws Exception {
    share(TWITTER, null);
    // the authorize page shows the PIN; the user reads it and types it in
    Await.until(() -> webView() != null, 15000);
    // The PIN is read from the content served for the WebView's URL, seven digits, as the user
    // would see it.
    Matcher pin = Pattern.compile("PIN: (\\d{7})").matcher(LaunchApp.page(webView().getUrl()));
    assertTrue(pin.find());
    LaunchApp.act(a, "type:PIN=" + pin.group(1));
    Device.click(a, "OK");
    Device.see(a, "投稿しました。");
    assertEquals(1, TwitterStandIn.get().statuses().size());
    // The posted message must carry the member's id on its own line after the invite label.
    assertTrue(TwitterStandIn.get().statuses().get(0).contains("紹介番号：" + id + "\n"));
    Device.click(a, "OK");

    // the saved token posts again without a new sign-in
    share(TWITTER, null);
    Await.until(() -> TwitterStandIn.get().statuses().size() == 2, 15000);
    // The second share reuses the stored token, so the sign-in count stays at 1.
    assertEquals(1, TwitterStandIn.get().signIns());
    Device.click(a, "OK");

    // spaces and reserved characters: signed as the service reads them
    share(TWITTER, "Coffee & cake: 50% off * today ~ 5/1!");
    Device.see(a, "投稿しました。");
    // The status must come back exactly as typed.
    assertEquals("Coffee & cake: 50% off * today ~ 5/1!", TwitterStandIn.get().statuses().get(2));
    Device.click(a, "OK");

    // over 140 characters: refused in the app, nothing posted
    share(TWITTER, new String(new char[141]).replace('\0', 'あ'));
    Device.see(a, "文字数:141");
    assertEquals(3, TwitterStandIn.get().statuses().size());

    // once the notice is closed, the buttons answer again
    Device.click(a, "閉じる");
    share(TWITTER, null);
    // After the notice closes, a plain share posts a fourth status.
    Await.until(() -> TwitterStandIn.get().statuses().size() == 4, 15000);
  }

  @Test
  public void aReloadedTwitterRequestIsSignedAndAnsweredAgain() {
    // A TreeMap keeps the parameters sorted by name. The timestamp is in seconds and the nonce is
    // fixed at "1".
    SortedMap<String, String> params = new TreeMap<String, String>();
    params.put("oauth_consumer_key", a.getString(R.string.twitter_key));
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    params.put("oauth_nonce", "1");
    params.put("oauth_version", "1.0");
    TwitterRequestLoader loader = new TwitterRequestLoader(a, "https://api.twitter.com/oauth/request_token", params, false, "", "");
    String first = loader.loadInBackground();
    // A request token answer starts with oauth_token=.
    assertTrue(first.startsWith("oauth_token="));
    // the loader starts again (onStartLoading forces a load): a new request, signed again, and its own answer
    assertNotEquals(first, loader.loadInBackground());
    // Both loads are signed separately and counted; the reset in introducePage started the count
    // at zero.
    assertEquals(2, TwitterStandIn.get().signIns());
  }

  WebView webView() {
    // Returns the WebView of the first showing dialog that holds one, or null.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing()) {
        View v = LaunchApp.first(d.getWindow().getDecorView(), WebView.class);
        if (v != null) return (WebView) v;
      }
    }
    return null;
  }

  @Test
  public void facebookSignsInOnceAndSharesTheInviteLink() throws Exception {
    // Cleared so the later checks see only this test's shares.
    ShareDialog.lastShared = null;
    frame().getChildAt(FACEBOOK).performClick();
    Device.open(a, PalletFacebookSender.class);
    long shown = System.currentTimeMillis();
    Await.until(() -> System.currentTimeMillis() - shown > 1000, 5000); // the page sets its button up 400 ms after it shows
    Device.click(a, "Log in");
    Device.see(a, "投稿しました。");
    assertEquals("http://share.example/intro/", ShareDialog.lastShared.getContentUrl().toString());
    // The title must end with the member's id in full-width brackets.
    assertTrue(ShareDialog.lastShared.getContentTitle().endsWith("（" + id + "）"));
    Device.click(a, "OK");

    // back on the introduce page, signed in: the share dialog at once
    Device.open(a, IntroduceFragment.class);
    Await.until(() -> frame().getChildCount() == 5, 15000);
    frame().getChildAt(FACEBOOK).performClick();
    // The second share carries a different URL, so the test polls until lastShared changes.
    Await.until(() -> ShareDialog.lastShared.getContentUrl().toString().equals("http://share.example/page/"), 15000);
    Device.see(a, "投稿しました。");
  }

  @Test
  public void lineOffersItsInstallWhenAbsentElseOpensWithTheMessage() throws Exception {
    frame().getChildAt(LINE).performClick();
    // With no LINE app present, the page offers its install instead of sharing.
    Device.see(a, "LINEがインストールされていません。");
    Device.click(a, "閉じる");

    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    ComponentName line = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
    // Registers LINE's activity with a launcher filter, so the package manager reports LINE
    // installed.
    ActivityInfo info = pm.addActivityIfNotPresent(line);
    info.nonLocalizedLabel = "LINE";
    pm.addOrUpdateActivity(info);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(line, launcher);

    share(LINE, null);
    Intent sent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    String message = Uri.decode(sent.getData().toString().substring("line://msg/text/".length()));
    assertTrue(sent.getData().toString().startsWith("line://msg/text/"));
    assertTrue(message.contains("紹介番号：" + id + "\n"));
  }
}
