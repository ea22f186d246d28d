/*
 * Shares an introduction link to Facebook from a fragment hosted by RootActivityImpl. onCreate
 * sets up the SDK and a CallbackManager, then opens the share dialog at once if an access token
 * already exists. Otherwise onCreateView inflates a layout, and after a 400 ms wait on a worker
 * thread the main thread wires up its LoginButton, so a successful login calls openShare. Login
 * and share results return through onActivityResult, which hands them to the CallbackManager both
 * callbacks were registered on. A successful share shows a confirmation whose OK button asks the
 * inherited listener to move to the introduce page.
 */
package jp.gartador.zipangu.network.sns;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;

public class PalletFacebookSender extends AbstractCommonFragment implements Runnable{
	
	Resources resource;
	CallbackManager callbackManager;
	LoginButton loginButton;
	ShareDialog shareDialog;
	RootActivityImpl root;//ルート
	
	RelativeLayout root_view;//ルートビュー
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "FacebookFragment";
		
		
		// Must come first: callbackManager is created here and passed to every registerCallback
		// call, and the SDK must be set up before ShareDialog and AccessToken are used.
		facebookSDKInitialize();
		
		root = (RootActivityImpl)getActivity();
		resource = getActivity().getResources();
		
		//インジケータ表示
		root.show_spinner(true);
		//シェアDIALOG作成
		shareDialog = new ShareDialog(this);
		//ログインしているかチェック
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// With a stored token the share dialog opens straight away; with none, the user goes
		// through the login button set up in do_layout.
		if (accessToken != null) {
			//シェア実行
			openShare();
		}
		//インジケータ非表示
		root.show_spinner(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//既存のビューを再利用
		if(root_view != null) {
			// A View can have only one parent, so the kept view is detached from its old container
			// before it is returned; adding it again while still attached would throw.
			ViewGroup parent = (ViewGroup) root_view.getParent();
			if (parent != null) {
				parent.removeView(root_view);
			}
		}else{
			if(savedInstanceState == null || root_view == null){
				//ルートビューを取得
				root_view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.button_login_layout, null);
				root_view.setBackgroundColor(Color.WHITE);
				
				// The worker waits 400 ms and then has the main thread configure the login button;
				// it starts only when a new view is inflated, not when an old one is reused.
				Thread t = new Thread(this);
				t.start();
			}
		}	
		
		return root_view;
	}
	
	//ログインボタンをレイアウトに設定する
	private void do_layout(){
		//facebook
		loginButton = (LoginButton)root_view.findViewById(R.id.login_button);
		loginButton.setReadPermissions("email,publish_actions");
		// Sends the login activity result to this fragment's onActivityResult instead of the host
		// activity's.
		loginButton.setFragment(this);
		//ログイン・ディテールの取得確認
		getLoginDetails(loginButton);
		
		
	}
	
	//Facebookシェア
	private void openShare() {

		//ポスト文章取得
		String txt = this.getResources().getString(R.string.facebook_share_mes);
		String icon_url = this.getResources().getString(R.string.icon_url);
		//facebookは写真とリンクと動画のみ
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			
			// The title is the share text followed by the user's ID in full-width parentheses; for
			// example, text "X" and ID 42 give "X（42）".
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
			                                     .setContentTitle(txt+"（"+root.user_data.getUser_ID()+"）")
			                                     .setImageUrl(Uri.parse(icon_url))
			                                     .setContentUrl(Uri.parse("http://share.example/intro/"))                                     
			                                     .build();
			
			//SHAREダイアログを表示
			shareDialog.show(linkContent);
			
		}	
		//callbackを設定
		this.postCallback(shareDialog);
		
	}
	
	protected void getLoginDetails(LoginButton login_button){
		
		// The callback is registered on the callbackManager that onActivityResult feeds, so
		// onSuccess fires only after the login result has passed through there.
		login_button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			
			@Override
			public void onSuccess(LoginResult login_result) {
				//シェア実行
				openShare();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		});
	}	
	
	protected void facebookSDKInitialize() {
		
		
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
	
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward, neither the login callback nor the share callback registered on
		// callbackManager would be called.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		Log.e("data", String.valueOf(data));
	}
	//メッセージダイアログ表示関数
	private void showResult(String message, boolean error_flag) {
		String title = "";
		
		if(!error_flag){
			if(getActivity() != null){
				title = getActivity().getResources().getString(R.string.dialog_confirm_title);//確認
			}else{
				title = getActivity().getResources().getString(R.string.dialog_confirm_title);//確認
			}
		}else{
			if(getActivity() != null){
				title = getActivity().getResources().getString(R.string.dialog_error_title);
			}else{
				title = getActivity().getResources().getString(R.string.dialog_error_title);
			}
		}
		//アラートダイアログ
		new android.app.AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// listener and TAG come from AbstractCommonFragment; TAG was set to
						// "FacebookFragment" in onCreate.
						listener.move_page(TAG, "move_introduce", -1);
					}
				})
				.show();
	}
	
	/**
	 * openShare calls this on every share attempt, including when canShow is false and no dialog
	 * is shown.
	 */
	public void postCallback(final ShareDialog shareDialog) {
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			
			@Override
			public void onSuccess(Sharer.Result result) {
				String end_txt = getResources().getString(R.string.sns_share_success);
				showResult(end_txt,false);
			}
			
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onError(FacebookException error) {
			}
		});
	}

	@Override
	public void run() {
		try {
			// Runs on the worker thread started in onCreateView; the layout work is posted to the
			// main looper because views may only be touched on the UI thread.
			Thread.sleep(400);//0.400秒待機
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
		        public void run() {
					// root is still the activity captured in onCreate, so the spinner can be
					// hidden even after the fragment has lost its activity.
					if(root_view == null || getActivity() == null){ root.show_spinner(false); return; }	//待機中にページが閉じられた
					do_layout();
			        
					root.show_spinner(false);
					root.move_end();
					root.send_ga_screen(getActivity().getString(R.string.ga_introduce));
		        }
			});
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
