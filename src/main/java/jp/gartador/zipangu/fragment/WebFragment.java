/*
 * Shows a web page inside the host activity, with back, forward, open-in-browser and reload
 * buttons, and links the page to the app for file picking, external links and cookies. onCreate
 * reads the target URL from the arguments. onCreateView inflates the layout and starts a short
 * delayed thread whose main-thread post sets up the WebView (do_layout) and the buttons
 * (set_action), so web exists only after that post runs. onLoadURL chooses how a URL loads: with
 * credential headers for the payment URL, with a member-number parameter for reservation URLs, or
 * otherwise with per-host cookies restored from SharedPreferences, which the WebViewClient keeps
 * saving afterwards. File chooser requests are kept as pending callbacks, announced through
 * send_event, and answered later through the clear_chooser overloads.
 */
package jp.gartador.zipangu.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;

public class WebFragment extends AbstractCommonFragment implements Runnable {

	RootActivityImpl root;
	RelativeLayout root_view;
	LinearLayout layout;
	Resources resource;
	WebView web;
	String url;
	/**
	 * Set only from an "ACCESS" argument key, and never set back to false in this class; it
	 * selects the navigation bar's left button state in onResume.
	 */
	boolean isAccess = false;
	String reserve;
	public boolean isChooser;

	/**
	 * Static, so one pending String[] chooser callback is shared by every instance of this
	 * fragment.
	 */
	public static ValueCallback<String[]> mUpload;
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;

	//INTENTからのactivity
	private final int INTENT_CODE = 1002;
	private String[] params;

	/**
	 * Starts true and becomes false only in onLoadURL's non-reservation branch; while false, the
	 * WebViewClient saves each host's cookies to preferences. Nothing here sets it back to true.
	 */
	private boolean isAppendURL = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.TAG = "WebFragment";

		root = (RootActivityImpl) getActivity();
		resource = getActivity().getResources();

        root.show_spinner(true);

		Bundle args = getArguments();

		// The URL must come from the "MOVE_URL" key; the protocol check below dereferences url.
		if(args.containsKey("MOVE_URL")) {
			url = args.getString("MOVE_URL");
		}
		//プロトコルが存在しなければ、付加する。
		if (!url.contains("http")){
			url = "https://" + url;
		}
		if(args.containsKey("ACCESS")) {
			isAccess = true;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		// A fresh view is built when there is no saved state or the view was never created;
		// otherwise the existing WebView restores its history from the bundle.
		if( savedInstanceState == null || root_view == null ) {

			root_view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);

			root = (RootActivityImpl) getActivity();
			resource = getActivity().getResources();

			// The WebView setup is deferred to run(), so this returns the inflated but not yet
			// configured layout.
			Thread th = new Thread(this);
			th.start();

		} else {

			web.restoreState(savedInstanceState);

		}

		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if(root != null) {
	        root.move_end();
	     	root.pre_fragment = 8;

	     	if(root.fragment_navigation != null) {
	     		// The left button and its action use value 1 when the page was opened with
	     		// "ACCESS", otherwise 0; the right side is always set to 2.
	     		if(isAccess) {
	     			root.fragment_navigation.set_left(1);
		     		root.fragment_navigation.set_left_action(1);
	     		} else {
	     			root.fragment_navigation.set_left(0);
		     		root.fragment_navigation.set_left_action(0);
	     		}
	     		root.fragment_navigation.set_right(2);
		     	root.fragment_navigation.set_right_action(2);
	     	}
	     	if(root.fragment_footer != null) {
	     		root.fragment_footer.reset_state();
	     		root.show_footer(false);
	     	}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onDestroy() {
        // The clients are detached before destroy so that no WebView callback reaches this
        // fragment after teardown.
        if (web != null) {
            web.stopLoading();
            web.setWebViewClient(null);
            web.setWebChromeClient(null);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void run() {

		try {

			 Log.d(TAG, "run");
             // Waits 400 ms off the main thread, then posts the view work back to the main looper,
             // where views may be touched.
             Thread.sleep(400);

             Handler handler = new Handler(Looper.getMainLooper());

             handler.post(new Runnable() {

                 @Override
                 public void run() {
                     // If the fragment lost its view or activity during the wait, only the spinner
                     // is hidden and no WebView setup happens.
                     if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた

                     do_layout();
                     set_action();
	     	         root.show_spinner(false);

             	}

             });

         } catch ( Exception e ) {

             // エラー発生
        	 e.printStackTrace();

         }

	}

	private void do_layout() {

		layout = (LinearLayout) root_view.findViewById(R.id.web_frame);

		web = (WebView) layout.findViewById(R.id.webView1);

	    web.setWebViewClient(client);

	    // ファイルアップロードに対応
	    web.setWebChromeClient(new WebChromeClient(){

	    	 // None of the chooser entry points open a picker here; each stores its callback and
	    	 // sends an "open_file" event, and the answer comes back through clear_chooser.
	    	 public void showFileChooser( ValueCallback<String[]> uploadFile, String acceptType,boolean paramBoolean)
	    	 {

	    		 // isChooser records which callback is pending: false means mUpload (String[]) or
	    		 // mFilePathCallback (Uri[]), true means mUploadMessage (Uri). The two-argument
	    		 // openFileChooser leaves the flag unchanged.
	    		 isChooser = false;

	    		 mUpload = uploadFile;

				 send_event(WebFragment.this.TAG, "open_file");

			 }

			 // Android 5.0 以降
			 @Override
			 public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				 isChooser = false;

				 mFilePathCallback = filePathCallback;

				 send_event(WebFragment.this.TAG, "open_file");

				 // Returning true tells the WebView that the callback will be answered later,
				 // through clear_chooser(String, Uri).
				 return true;

			 }

		     public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

			     isChooser = true;

		         mUploadMessage = uploadMsg;

				 send_event(WebFragment.this.TAG, "open_file");

		     }

             public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {

            	 mUploadMessage = uploadMsg;

            	 send_event(WebFragment.this.TAG, "open_file");

             }

             public void openFileChooser( ValueCallback<Uri> uploadMsg ) {

            	 // Delegates with empty accept type and capture, so this path also sets isChooser
            	 // to true.
            	 openFileChooser( uploadMsg, "", "" );

             };

	    });

        web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

	    web.getSettings().setJavaScriptEnabled(true);
	    web.getSettings().setUseWideViewPort(true);
	    web.getSettings().setLoadWithOverviewMode(true);
	    web.getSettings().setSaveFormData(true);
	    web.getSettings().setDomStorageEnabled(true);

	    web.getSettings().setPluginState(WebSettings.PluginState.ON);

        //Viewをソフトウェアでレンダリング
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	    //UserAgentに文字列追加
	    String userAgent = web.getSettings().getUserAgentString();
	    // A fixed token is appended to the default user agent so that pages can detect this in-app
	    // view.
	    web.getSettings().setUserAgentString(userAgent + " PalletApp");

        // ズームコントロールの表示を許可し、コントロールを表示してみる
	    web.getSettings().setBuiltInZoomControls(true);

	    //ズーム許可
	    web.getSettings().setSupportZoom(true);

	    //ズームコントロールの非表示
	    try {
	        // Turns off the private zoom-controls field on the settings object by reflection; if
	        // the field is missing, the trace is printed and the zoom settings above stay as they
	        // are.
	        Field f = web.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
	        f.setAccessible(true);
	        f.set(web.getSettings(),false);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    // Nothing is loaded for a null or empty URL; the WebView stays blank.
	    if (url == null || url.equals("")) {
	    }else{
	    	onLoadURL();

	    }

        web.setScrollContainer(true);

        //前へ戻るボタン
		ImageButton img1 = (ImageButton) layout.findViewById(R.id.imageButton1);

		Drawable icon_on = resource.getDrawable(R.drawable.homepage_controll_back);
		Drawable icon_off = resource.getDrawable(R.drawable.homepage_controll_back_disable);

	    // The button shows the normal icon while enabled and the disabled icon otherwise, so
	    // onPageFinished only needs to toggle setEnabled.
	    StateListDrawable d = new StateListDrawable();
	    d.addState(new int[]{android.R.attr.state_enabled}, icon_on);
	    d.addState(new int[]{-android.R.attr.state_enabled}, icon_off);

	    img1.setImageDrawable(d);

		//次へ進むボタン
		ImageButton img2 = (ImageButton) layout.findViewById(R.id.imageButton2);

		icon_on = resource.getDrawable(R.drawable.homepage_controll_next);
		icon_off = resource.getDrawable(R.drawable.homepage_controll_next_disable);

	    d = new StateListDrawable();
	    d.addState(new int[]{android.R.attr.state_enabled}, icon_on);
	    d.addState(new int[]{-android.R.attr.state_enabled}, icon_off);

	    img2.setImageDrawable(d);

	}

	/**
	 * Reuses the existing WebView for a new target; web must already be set up by do_layout.
	 * Unlike onCreate, no protocol prefix is added, and isAccess can only be turned on here.
	 */
	public void update_url(Bundle args) {

		if(args.containsKey("MOVE_URL")) {
			url = args.getString("MOVE_URL");
		}
		if(args.containsKey("ACCESS")) {
			isAccess = true;
		}

        if (url == null || url.equals("")) {
        }else{
        	onLoadURL();
        }
	}

    private WebViewClient client = new WebViewClient() {

    	private String cookie = null;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

        	//http(s)はWebViewで読み込む
        	if(url.startsWith("http:") || url.startsWith("https:")) {
        		// Returning false lets the WebView load http and https links itself.
        		return false;
        	}

            //intentはLINEアプリで開き、未インストールならGoogle Playへ遷移させる
			if (url.startsWith("intent:")) {

				// If the package is installed, the intent: URI is parsed and sent with component
				// and selector cleared and the browsable category added, so it resolves through
				// its action and data. If the package is missing, the market URI opens the store
				// listing, falling back to its web page when no app handles market links.
				if(checkApplication("jp.naver.line.android")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			            intent.addCategory(Intent.CATEGORY_BROWSABLE);
			            intent.setComponent(null);
			            intent.setSelector(null);
			            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			            try {
			                getActivity().startActivity(intent);
			            }
			            catch (ActivityNotFoundException e) {
			                e.printStackTrace();
			            }
		            } catch (URISyntaxException e1) {
		            	e1.printStackTrace();
		            }
				} else {
		    	    try {
		    	        startActivity(new Intent(Intent.ACTION_VIEW,
		    	                Uri.parse("market://details?id=jp.naver.line.android")));
		    	    } catch (ActivityNotFoundException anfe) {
		    	        startActivity(new Intent(Intent.ACTION_VIEW,
		    	                Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
		    	    }
				}

	        } else {
	            try {
	                Uri newUrl = Uri.parse(url);
	                Intent i = new Intent(Intent.ACTION_VIEW, newUrl);
	                // Any other scheme is handed to whatever app views it; failures are ignored,
	                // and true is still returned so the WebView never tries to load it.
	                view.getContext().startActivity(i);
	            } catch (Exception e) {
	            }
	        }

	        return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        	//AppendURLの時は、一時保存を解除
        	if (isAppendURL == false) {

	        	//webviewのＣｏｏｋｉｅをＡｎｄｒｏｉｄアプリで利用できるようにする
	        	CookieManager cm = CookieManager.getInstance();
	            // The cookie is read for each resource URL, so the saved entry is keyed by that
	            // resource's host, which may differ from the page's host.
	            cookie = cm.getCookie(url);

		        try {
			        onSavedCookie(url,cookie);
			    }catch(MalformedURLException ex) {
			    	ex.printStackTrace();
			    }

        	}

        }


        @Override
        public void onPageFinished(WebView view, String url){

        	//ページのホストのCookieを設定して保存する
        	//（cookieは最後に読んだリソースのもので別ホストのこともあるため、ページのURLで取り直す）
        	//AppendURLの時は、一時保存を解除
        	if (isAppendURL == false) {
	        	//webviewのＣｏｏｋｉｅをＡｎｄｒｏｉｄアプリで利用できるようにする
	            cookie = CookieManager.getInstance().getCookie(url);
	            // The page cookie is written back into CookieManager (adding the expiry attribute)
	            // before being saved under the page's host.
	            onSetCookie(url,cookie);

		        try {
			        onSavedCookie(url,cookie);
			    }catch(MalformedURLException ex) {
			    	ex.printStackTrace();
			    }

        	}

            // The back and forward buttons follow the WebView history after each page load.
            if (view.canGoBack()) {
    			ImageButton img = (ImageButton) layout.findViewById(R.id.imageButton1);
    			img.setEnabled(true);
    		} else {
    			ImageButton img = (ImageButton) layout.findViewById(R.id.imageButton1);
    			img.setEnabled(false);
    		}

    		if (view.canGoForward()) {
    			ImageButton img = (ImageButton) layout.findViewById(R.id.imageButton2);
    			img.setEnabled(true);
    		} else {
    			ImageButton img = (ImageButton) layout.findViewById(R.id.imageButton2);
    			img.setEnabled(false);
    		}

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Toast toast = Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG);
        	toast.show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
        	// Defers to the default handling of SSL errors.
        	super.onReceivedSslError(view, handler, error);
        }
    };

	/**
	 * Answers the single-Uri chooser callback from openFileChooser; it is cleared afterwards so a
	 * later call cannot deliver a second result to it.
	 */
	public void clear_chooser(Uri uri) {

		if (web != null) {
			web.requestFocus();
		}

	    if (mUploadMessage != null) {
	    	mUploadMessage.onReceiveValue(uri);
	    }

	    mUploadMessage = null;

	}
    /**
     * Answers whichever of the String[] and Uri[] callbacks are pending: a null file sends an
     * empty array, a null uri sends null. Both are cleared so each request gets at most one
     * answer.
     */
    public void clear_chooser(String file,Uri uri) {

    	if (web != null) {
    		web.requestFocus();
    	}

	    try {
		    if (mUpload != null) {
			    if (file != null) {
			    	mUpload.onReceiveValue(new String[]{file});
			    } else {
			    	mUpload.onReceiveValue(new String[0]);
			    }
		    }

		    mUpload = null;

		    if (mFilePathCallback != null) {
		    	// null tells the page that no file was chosen.
		    	mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		    }

		    mFilePathCallback = null;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

    }

	private void set_action() {
        // 前へ戻るボタン
		ImageButton img1 = (ImageButton) layout.findViewById(R.id.imageButton1);
		img1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				web.goBack();
			}
		});

        // 次へボタン
		ImageButton img2 = (ImageButton) layout.findViewById(R.id.imageButton2);
		img2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				web.goForward();
			}
		});

        // ブラウザボタン
		ImageButton img3 = (ImageButton) layout.findViewById(R.id.imageButton3);
		img3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Opens the current page in an external app. getUrl can be null before any page
				// loads, and then the URL this page was opened with is used.
				String url = web.getUrl();
				if (url == null) {
					url = WebFragment.this.url;
				}

				Uri uri = Uri.parse(url);
	            Intent i = new Intent(Intent.ACTION_VIEW, uri);

	            startActivity(i);
			}
		});

        // 更新ボタン
		ImageButton img4 = (ImageButton) layout.findViewById(R.id.imageButton4);
		img4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				web.reload();

			}
		});

	}

	private void versionUpdateRemoveCookieOnce() {

		Resources resource = getActivity().getResources();
		// The same preferences file holds this flag and the per-host cookie strings of
		// onSavedCookie and onLoadCookie.
		String key = resource.getString(R.string.pref_key)  + "_" + resource.getString(R.string.pallet_app_id);

		SharedPreferences pref = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
		boolean isOnce = pref.getBoolean("IS_ONCE_REMOVE",false);
		// The flag is saved before the cookies are cleared, so the clearing happens at most once
		// for this preferences file.
		if (!isOnce) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("IS_ONCE_REMOVE", true);
			editor.commit();

			CookieManager.getInstance();

    		// From Lollipop on, all WebView cookies are removed asynchronously; on older versions
    		// only expired ones are removed.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {

        			@Override
					public void onReceiveValue(Boolean value) {
    				}
    			});
    		} else {
				CookieManager.getInstance().removeExpiredCookie();
    		}
		}

	}

	private void onLoadURL() {

		String payment_url = root.app_data.getApp_Payment_Url();

		// The payment URL must match exactly; it is loaded with client id and secret headers and
		// skips all cookie handling below.
		if (url.equals(payment_url)) {
				//PAYMENT_URL

				String id = root.app_data.getApp_Payment_ID();
				String secret = root.app_data.getApp_Payment_Secret();

				Map<String, String> extraHeaders = new HashMap<String, String>();
		    	extraHeaders.put("X-Pallet-Client-Id", id);
		    	extraHeaders.put("X-Pallet-Client-Secret", secret);

		    	web.loadUrl(url,extraHeaders);

		}else{

			String yoyaku = this.getActivity().getString(R.string.smart_reserve_url);
			String reserve = root.app_data.getApp_Resrve_Url();

			//webviewのＣｏｏｋｉｅをＡｎｄｒｏｉｄアプリで利用できるようにする
			if (url.contains(yoyaku) || (url.contains((reserve)) && !reserve.equals("")) )
			{
				//バージョンアップ時のデータ調整
				versionUpdateRemoveCookieOnce();

				//メンバーズカードの処理　パラメータ生成
				int user_id = root.user_data.getUser_ID();
		    	// The user ID is zero-padded to seven digits: ID 42 gives "0000042", so the URL
		    	// becomes url + "?members=0000042" unless it already contains "?members".
		    	String id_name = String.format("%1$07d", user_id);
		    	if (url.contains("?members")) {
		    	} else {
	        		url = url + "?members="+id_name;
		    	}
			}else
			{
				// Only non-reservation pages get cookie persistence: the host's saved cookie is
				// restored before loading, and the client keeps saving it from then on.
				isAppendURL = false;

				//一時的に保存しているHost別のQRCookieを一時取出
				try {
					String cookie = onLoadCookie(url);

			        onSetCookie(url,cookie);
				}catch(MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
			web.loadUrl(url);
		}

	}

	private void onSavedCookie(String setUrl, String cookie) throws MalformedURLException {

		if (cookie == null || cookie.length() == 0) {

		} else {

			if (cookie != null && cookie.length() >0 ) {
				Log.d(TAG,"onSavedCookie url:" + url );
			}

		}

		// Empty cookies and empty URLs are not stored, so an entry saved earlier is never
		// overwritten by a blank one.
		if (cookie == null || cookie.length() == 0) {
			return;
		}
		if (setUrl == null || setUrl.length() == 0) {
			return;
		}

		URL setUrlStr = new URL(setUrl);
		String setHost = setUrlStr.getHost();

		//QRCookie一時保存
		Resources resource = getActivity().getResources();
		String key = resource.getString(R.string.pref_key) + "_" + resource.getString(R.string.pallet_app_id);
		SharedPreferences pref = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// One entry per host: a later cookie for the same host replaces the earlier one.
		editor.putString(setHost, cookie);
		editor.commit();

	}

	private String onLoadCookie(String url) throws MalformedURLException {

		String callCookie = "";
		if (url == null || url.length() == 0) {
			return callCookie;
		}

		//QRCookie一時保存
		Resources resource = getActivity().getResources();
		String key = resource.getString(R.string.pref_key) + "_" + resource.getString(R.string.pallet_app_id);
		SharedPreferences pref = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);

		URL urlStr = new URL(url);
		String host = urlStr.getHost();
		// Returns "" when the host has no saved entry, and onSetCookie treats that as nothing to
		// set.
		callCookie = pref.getString(host,"");

		return callCookie;

	}

	private void onSetCookie(String url, String cookie) {

		//一時保存されていたCookieを設定する
		if (cookie == null || cookie.length() == 0) {
			return;
		}

		CookieManager cm = CookieManager.getInstance();

		// Each ';'-separated part is set on its own, for example "a=1; b=2" gives setCookie(url,
		// "a=1") and setCookie(url, " b=2").
		String[] sets = cookie.split(";");

		for ( String set: sets ) {
			cm.setCookie(url, set);
		}

		//全てのクッキーにExpiresが存在する条件に統一
		cm.setCookie(url, "expires=Tue, 1-Jan-2030 00:00:00 GMT");

	}

    /**
     * Returns true when the package manager knows the package name, and false when the lookup
     * throws NameNotFoundException.
     */
    public boolean checkApplication(String package_name) {
    	PackageManager pm = root.getPackageManager();
    	ApplicationInfo appInfo=null;
    	try{
    		appInfo = pm.getApplicationInfo(package_name,0);
    	}catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
        if (appInfo!=null){
           	return true;
        } else{
           	return false;
        }
    }

}
