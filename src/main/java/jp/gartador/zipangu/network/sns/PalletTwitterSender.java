/*
 * Runs Twitter's OAuth 1.0 PIN flow and posts one status, driving each HTTP call through a support
 * Loader. tweet_login asks for a request token and passes the authorize URL to the listener. The
 * caller then supplies the PIN with set_PIN_CODE and calls get_access_token; that result is
 * encrypted, stored in SharedPreferences and followed at once by send_tweet. The request field
 * names the step in flight, and onLoadFinished reads it to decide how to handle the response.
 * Steps must therefore run one at a time on the same instance, which also carries the keys and
 * tokens between them.
 */
package jp.gartador.zipangu.network.sns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.common.method.CommonCrypt;

public class PalletTwitterSender implements LoaderManager.LoaderCallbacks<String>{
	
	private String TAG = "PalletTwitterSender";
	
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	
	private FragmentActivity activity;
	
	/**
	 * onCreateLoader increments this, so the next initLoader uses a new id: for example,
	 * tweet_login starts loader 100000, the counter becomes 100001, and get_access_token then
	 * starts 100001.
	 */
	private int request_id = 100000;
	private OnTwitterCallbackListener _listener = null;
	
	private String TWITTER_KEY = "";
	private String TWITTER_SECRET = "";
	private String OAUTH_TOKEN = "";
	private String OAUTH_TOKEN_SECRET = "";
	private String PIN_CODE = "";
	private String SEND_MES = "";
	private String request;
	
	private Resources resource;
	
	/**
	 * get_request_token gets the authorize URL after LOGIN, callback_tw runs when OK is pressed on
	 * the result dialog, and tweet_error runs when a loader returns null.
	 */
	public interface OnTwitterCallbackListener {
		public abstract void get_request_token(String url);
		public abstract void callback_tw();
		public abstract void tweet_error();
		
	}
	
	public PalletTwitterSender(FragmentActivity activity, String SEND_MES) {
		this.activity = activity;
		this.resource = activity.getResources();
		this.SEND_MES = SEND_MES;
	}
	public void setOnTwitterCallbackListener(OnTwitterCallbackListener _listener) {
		this._listener = _listener;
	}
	
	//twitterログインリクエスト
	public void tweet_login(){
		//各キーの初期化
		request = "LOGIN";
		TWITTER_KEY = resource.getString(R.string.twitter_key);//KEY初期化
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);//KEY初期化
		// The tokens are cleared here, and onCreateLoader also leaves oauth_token out for the
		// LOGIN step.
		OAUTH_TOKEN = "";//初期化
		OAUTH_TOKEN_SECRET = "";//初期化
		
		final String url = "https://api.twitter.com/oauth/request_token";
      	Bundle args = new Bundle();
      	args.putString("url", url);
      	args.putString("REQUEST", request);
      	activity.getSupportLoaderManager().initLoader(request_id, args, this);
	
	}
	
	//アクセストークンリクエスト
	public void get_access_token(){
		// Keys and tokens are not reloaded here, so they must still hold the consumer key from
		// tweet_login and the request token from its response.
		System.out.println("GET_TOKEN_REQUEST");
		
		//各キーの初期化
		request = "GET_TOKEN";
		
		final String url = "https://api.twitter.com/oauth/access_token";
      	Bundle args = new Bundle();
      	args.putString("url", url);
      	args.putString("REQUEST", request);
      	activity.getSupportLoaderManager().initLoader(request_id, args, this);
	}
	
	//TWEET送信ロード
	public void send_tweet(){
		//各キーの初期化
		request = "SEND_MESSAGE";
   		TWITTER_KEY = resource.getString(R.string.twitter_key);
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);
    			
		// The same preference name is built when GET_TOKEN results are saved, so both places must
		// build it the same way.
		String key = resource.getString(R.string.pref_key)+"_"+resource.getString(R.string.pallet_app_id);
		
		SharedPreferences pref = activity.getSharedPreferences(key,Context.MODE_PRIVATE);
		String token = pref.getString("OAUTH_TOKEN",null);
		if(token != null && token.length() > 0 ){
			// Stored values are Base64 text of CommonCrypt output, so they are decoded before
			// being decrypted.
			byte[] key_tmp = Base64.decode(token,Base64.DEFAULT);
			byte[] obj = new CommonCrypt(activity.getApplicationContext()).decrypt(key_tmp);
			OAUTH_TOKEN = new String(obj);
		}
		token = pref.getString("OAUTH_TOKEN_SECRET",null);
		if(token != null && token.length() > 0 ){
			byte[] key_tmp = Base64.decode(token,Base64.DEFAULT);
			byte[] obj = new CommonCrypt(activity.getApplicationContext()).decrypt(key_tmp);
			OAUTH_TOKEN_SECRET = new String(obj);
		}else{
			// When no secret is stored, the token is emptied as well, so the request is built with
			// an empty oauth_token.
			OAUTH_TOKEN = "";
		}
		
		final String url = "https://api.twitter.com/1.1/statuses/update.json";
      	Bundle args = new Bundle();
      	args.putString("url", url);
      	args.putString("REQUEST", request);
      	activity.getSupportLoaderManager().initLoader(request_id, args, this);
	
	}
	
	
	private static int getUnixTime(){
		// Whole seconds since the epoch as an int for oauth_timestamp; for example, 5,999 ms gives
		// 5.
		return (int)(System.currentTimeMillis()/1000L);
	}
	
	
	@Override
	public Loader<String> onCreateLoader(int arg0, Bundle args) {
		Loader<String> loader = null;
		if(args != null) {
			request_id++;
			String request_url = args.getString("url");
			String REQUEST = args.getString("REQUEST");
			
			
			boolean isSend = false;
			
			// oauth_* Paramsを作成
			// ソート済みであるべきなのでTreeMap格納
			SortedMap<String, String> params = new TreeMap<String, String>();
			
			params.put("oauth_consumer_key", TWITTER_KEY);
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_timestamp",String.valueOf(getUnixTime()));//UNIX時間（秒）を文字列に変換
			params.put("oauth_nonce", String.valueOf(NONCE_RANDOM.nextDouble()));
			params.put("oauth_version", "1.0");
			
			
			// LOGIN sends no oauth_token; GET_TOKEN adds the PIN as oauth_verifier, and
			// SEND_MESSAGE adds the text as status and sets isSend.
			if (!REQUEST.equals("LOGIN")){
				params.put("oauth_token", OAUTH_TOKEN);
			}
			
			//アクセストークン起動の場合.
			//コードをセット
			if(REQUEST.equals("GET_TOKEN")){
				
				
				params.put("oauth_verifier", PIN_CODE);
			}
			
			//ツイッター送信
			if(REQUEST.equals("SEND_MESSAGE")){
				Log.d("responseCode",REQUEST);
				params.put("status", SEND_MES);
				isSend = true;
				
			}
			
			//Loaderを起動
			loader = new TwitterRequestLoader(activity, request_url, params, isSend, SEND_MES, OAUTH_TOKEN_SECRET);
			
		}
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<String> loader, String arg1) {
		activity.getSupportLoaderManager().destroyLoader(loader.getId());
		//取得結果がnullなら終了
		if(arg1 == null){
			System.out.println("arg1 null");
			String error_txt = activity.getResources().getString(R.string.twitter_share_error);
			showResult(error_txt, true);//エラー表示
			// A listener must be set before any request is made, because this call goes straight
			// to _listener.
			_listener.tweet_error();
			return;
		}
		
		//ログイン.
		if(request.equals("LOGIN")){
			// Expects at least two key=value pairs, with the token first and the secret second;
			// for example, "oauth_token=T&oauth_token_secret=S" gives T and S, and fewer pairs
			// throw ArrayIndexOutOfBoundsException.
			String[] token = arg1.split("&");
			OAUTH_TOKEN = token[0].split("=")[1];
			OAUTH_TOKEN_SECRET = token[1].split("=")[1];
			
			String oauth_url = "http://twitter.com/oauth/authorize?oauth_token="+token[0].split("=")[1];
			
			_listener.get_request_token(oauth_url);
			
			return;
		}
		
		//アクセストークン取得
		if(request.equals("GET_TOKEN")){
			System.out.println("GET_TOKEN");
			String[] token = arg1.split("&");
			OAUTH_TOKEN = token[0].split("=")[1];
			OAUTH_TOKEN_SECRET = token[1].split("=")[1];
			String key = resource.getString(R.string.pref_key)+"_"+resource.getString(R.string.pallet_app_id);
			SharedPreferences pref = activity.getSharedPreferences(key,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			// Each value is encrypted and then Base64-encoded so it can be stored as a preference
			// string; send_tweet reverses both steps.
			byte[] oauth_token = new CommonCrypt(activity.getApplicationContext()).encrypt(OAUTH_TOKEN);
			byte[] oauth_secret = new CommonCrypt(activity.getApplicationContext()).encrypt(OAUTH_TOKEN_SECRET);
			
			String crypt_token = Base64.encodeToString(oauth_token, Base64.DEFAULT);
			String crypt_secret = Base64.encodeToString(oauth_secret, Base64.DEFAULT);
			
			
			editor.putString("OAUTH_TOKEN", crypt_token);
			editor.putString("OAUTH_TOKEN_SECRET", crypt_secret);
			editor.apply();
			
			// Posts at once with the saved tokens; request becomes SEND_MESSAGE, so the next
			// onLoadFinished shows the success dialog.
			send_tweet();
			return;
		}
		
		//送信完了表示
		if(request.equals("SEND_MESSAGE")){
			String end_txt = activity.getResources().getString(R.string.sns_share_success);
			showResult(end_txt, false);//送信成功表示
		}
		
	
	}


	@Override
	public void onLoaderReset(Loader<String> arg0) {
	}
	
	//メッセージダイアログ表示関数
	private void showResult(String message, boolean error_flag) {
		String title = "";
		
		if(!error_flag){
			if(activity != null){
				title = activity.getResources().getString(R.string.dialog_confirm_title);//確認
			}else{
				title = "確認";
			}
		}else{
			if(activity != null){
				title = activity.getResources().getString(R.string.dialog_error_title);
			}else{
				title = "エラー";
			}
		}
		
		//アラートダイアログ
		new android.app.AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(_listener != null){
						_listener.callback_tw();
						}
						
						
					}
				})
				.show();
	}
	
	//PINコードを受け取る
	public void set_PIN_CODE(String code){
		// Must be called before get_access_token, because onCreateLoader reads this value as
		// oauth_verifier.
		PIN_CODE = code;
	}
}
