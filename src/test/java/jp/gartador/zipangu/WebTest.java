/*
 * Drives the running app under Robolectric to check its web screens: the home page button, cookie
 * keeping for a banner's host, and the page's file chooser callbacks. The home page button has
 * three outcomes: a reserve page carrying the member number, a payment page opened with client
 * headers, or a dial intent. The helpers web and banner open a screen and block until the WebView
 * shadow has recorded a load, so each assertion reads the URL the app actually asked for. Backend
 * settings are put in before the Device.start whose screens are expected to use them.
 */
package jp.gartador.zipangu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Map;
import jp.gartador.zipangu.fragment.TopFragment;
import jp.gartador.zipangu.fragment.WebFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import standin.Backend;

@RunWith(AppTestRunner.class)
public class WebTest {

  /** The web page's view once the page has loaded its URL into it. */
  private static WebView web(RootActivityImpl a) {
    Device.open(a, WebFragment.class);
    WebView w = (WebView) a.findViewById(R.id.webView1);
    // Polls for up to 15 seconds, because the URL is loaded some time after the fragment opens and
    // reading it at once could still give null.
    Await.until(() -> shadowOf(w).getLastLoadedUrl() != null, 15000);
    return w;
  }

  /** Taps the top screen's first banner (春の新メニュー) and waits for its page. */
  private static WebView banner(RootActivityImpl a) {
    Device.open(a, TopFragment.class);
    // The banner views appear only once the top screen has built them, so the tagged view is
    // awaited before it is clicked.
    Await.until(() -> a.getWindow().getDecorView().findViewWithTag("101") != null, 15000);
    a.getWindow().getDecorView().findViewWithTag("101").performClick();
    return web(a);
  }

  @Test
  public void homepageButtonOpensTheReserveUrlWithTheMemberNumberOrThePaymentUrlWithItsHeadersOrDials() throws Exception {
    int user = Device.member();
    Backend.get().app.put("reserve_tel", "");
    Backend.get().app.put("reserve_url", "https://www.zipangu-coffee.example/smart_reserve/101");
    RootActivityImpl a = Device.start();
    Device.click(a, "ホームページ");
    // %07d pads the member number with zeros to seven digits: member 42 gives members=0000042.
    assertEquals(String.format("https://www.zipangu-coffee.example/smart_reserve/101?members=%07d", user),
        shadowOf(web(a)).getLastLoadedUrl());
    Device.click(a, "トップ");
    Device.open(a, TopFragment.class);

    // With payment_on set to "1", the same button is expected to open the payment URL with no
    // query, and to send the client id and secret as request headers.
    Backend.get().app.put("payment_on", "1");
    Backend.get().app.put("payment_url", "https://pay.zipangu-coffee.example/pay");
    Backend.get().app.put("payment_client_id", "client-7");
    Backend.get().app.put("payment_client_secret", "secret-7");
    a = Device.start();
    Device.click(a, "ホームページ");
    WebView w = web(a);
    assertEquals("https://pay.zipangu-coffee.example/pay", shadowOf(w).getLastLoadedUrl());
    Map<String, String> headers = shadowOf(w).getLastAdditionalHttpHeaders();
    assertEquals("client-7", headers.get("X-Pallet-Client-Id"));
    assertEquals("secret-7", headers.get("X-Pallet-Client-Secret"));

    Backend.get().reset(); // the seed: a reserve number
    // A new variable is needed because a is assigned twice, and a Java lambda may capture only
    // effectively final locals.
    RootActivityImpl b = Device.start();
    Device.click(b, "ホームページ");
    // peekNextStartedActivity only looks at the queue; getNextStartedActivity then takes the
    // intent off the shadow's queue.
    Await.until(() -> shadowOf(b).peekNextStartedActivity() != null, 15000);
    Intent dial = shadowOf(b).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:0312345678", dial.getDataString());
  }

  @Test
  public void aBannerTapOpensItsLinkAndThePageKeepsItsHostsCookies() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
    WebView w = banner(a);
    String url = "https://www.zipangu-coffee.example/menu";
    assertEquals(url, shadowOf(w).getLastLoadedUrl());

    // the page sets a cookie; the app keeps it for the host and gives it back to the next page there
    CookieManager.getInstance().setCookie(url, "session=abc");
    // The client's hooks are called by hand in page order: a resource on the page's own host, then
    // one on another host, then the page's finish.
    shadowOf(w).getWebViewClient().onLoadResource(w, url);
    // a script from another host, loaded before the page finishes, keeps its cookie to its host
    CookieManager.getInstance().setCookie("https://cdn.example/app.js", "cdn=1");
    shadowOf(w).getWebViewClient().onLoadResource(w, "https://cdn.example/app.js");
    shadowOf(w).getWebViewClient().onPageFinished(w, url);
    // Because the store is wiped here, any cookie found for the host after the banner reopens must
    // have been put back by the app.
    CookieManager.getInstance().removeAllCookies(null);
    a.onBackPressed();
    banner(a);
    String kept = CookieManager.getInstance().getCookie("https://www.zipangu-coffee.example/");
    assertTrue(kept, kept.contains("session=abc") && !kept.contains("cdn=1"));
  }

  @Test
  public void aPagesFileInputGetsThePickedFileOrNothingWhenCancelled() throws Exception {
    Device.member();
    RootActivityImpl a = Device.start();
    WebView w = banner(a);
    WebChromeClient chrome = shadowOf(w).getWebChromeClient();
    ShadowActivity shadow = shadowOf(a);

    // the WebView's file chooser call for a Uri answer
    Uri[] uri = {null};
    // The cast gives the lambda a target type, which an Object varargs slot lacks; one-element
    // arrays hold the answers because a lambda cannot assign a local.
    call(chrome, "openFileChooser", new Class<?>[] {ValueCallback.class, String.class, String.class},
        (ValueCallback<Uri>) u -> uri[0] = u, "image/*", "");
    // The chooser is expected to start a content picker for a result; receiveResult hands the
    // answer back through the activity's onActivityResult.
    ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
    Uri picked = Uri.parse("content://media/external/images/media/7");
    shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked, uri[0]);

    // the call for file paths, cancelled: an empty list
    String[][] paths = {null};
    call(chrome, "showFileChooser", new Class<?>[] {ValueCallback.class, String.class, boolean.class},
        (ValueCallback<String[]>) p -> paths[0] = p, "*/*", false);
    asked = shadow.getNextStartedActivityForResult();
    // A cancel with no data intent must still answer the callback, with an empty array rather than
    // null.
    shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, paths[0].length);

    // Android 5 and later: the platform's call, answered with the picked file's Uri
    Uri[][] uris = {null};
    // The chooser parameters are passed as null; a return of true means the client has taken the
    // request and will answer the callback.
    assertTrue(chrome.onShowFileChooser(w, u -> uris[0] = u, null));
    asked = shadow.getNextStartedActivityForResult();
    shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, uris[0]);
  }

  /** Calls the chrome client's chooser method as the platform's WebView does. */
  private static void call(WebChromeClient chrome, String name, Class<?>[] types, Object... args) throws Exception {
    // getMethod finds only public methods, inherited ones included; setAccessible lets invoke
    // reach them even when the client's own class is not public, as with an anonymous subclass.
    Method m = chrome.getClass().getMethod(name, types);
    m.setAccessible(true);
    m.invoke(chrome, args);
  }
}
