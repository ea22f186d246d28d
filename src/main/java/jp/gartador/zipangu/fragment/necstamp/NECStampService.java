/*
 * Registers the device with a remote stamp server and submits stamp codes, running each HTTPS POST
 * in a support-library loader on the host activity. The constructor loads the stored equipment
 * number, customer id and customer number from a private SharedPreferences file and takes the
 * service code from the activity's app data. onStartService makes sure an equipment UUID exists.
 * It then requests a customer id (EC1010) when none is stored, or a customer number (EC1020) when
 * none is stored. A successful EC1010 reruns onStartService, so EC1020 follows. onLoadFinished
 * parses each JSON reply, saves new values, and reports through the listener; onCheckPushStamp
 * sends EC2040, whose outcome goes to onStampResult.
 */
package jp.gartador.zipangu.fragment.necstamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class NECStampService implements LoaderManager.LoaderCallbacks<String> {

	private String TAG = "NECStampService";

	private Context ctx;
	private LoaderManager manager;

	// サーバーアドレス
	private String serverURL = "https://stamp.service.example/app/EG1200.action";

	/**
	 * This initial value is replaced in the constructor by the code from the activity's app data.
	 */
	private String serviceCode = "YOUR_SERVICE_CODE";		// サービスコード
	private String sysGbn = "R";				// OS区分（Android：R 固定値）
	private String equipType = "A";				// 仕向先区分
	/**
	 * An empty string in this field or the next two means "not obtained yet"; the constructor
	 * fills them from the EQUIP_NO, CUSTMER_ID and CUSTMER_NO preferences.
	 */
	private String equipNo = ""; 				// 端末ユニークID
	private String custmerId = "";				// カスタマID
	private String custmerNo = "";				// カスタマNo
	private String custmerPwd = "YOUR_CUSTOMER_PASSWORD";			// パスワード
	private String gen = "1";					// 性別コード
	private String areaCode = "13";				// 地域コード
	/**
	 * Set by each request builder just before it builds params; onLoadFinished branches on the
	 * function echoed in the JSON reply, not on this field.
	 */
	private String function;				// 機能名

	// 各リクエストid
	// The ids are negative, so they never meet the loader ids that NetworkClient (from 10000),
	// PalletImageData (from 20000, e.g. the stamp page's images) and PalletTwitterSender (from
	// 100000) count up on the same activity.
	private final int USER_REGISTER_ID = -20000;
	private final int USER_MEMBER_REGISTER_ID = -20001;
	private final int CHECK_PUSH_STAMP_ID = -20002;

	private int request_id = USER_REGISTER_ID;
	private HashMap<Integer, String> request_map = new HashMap<Integer, String>();
	private HashMap<Integer, String> request_info = new HashMap<Integer, String>();

	// アクティビティ
	FragmentActivity activity;

	// サービステータス通知
	private OnNECStampServiceCallbackListener listener;


	// コンストラクタ
	public NECStampService(FragmentActivity act, NECStampService.OnNECStampServiceCallbackListener listener) {

		// The activity must also be a RootActivityImpl, because the cast below throws
		// ClassCastException otherwise.
		this.activity = act;
		this.listener = listener;

		// SharedPreferenceからカスタマIDを取得
		onLoadParameter();

		// サービスコードはアプリデータから設定する
		RootActivityImpl root = (RootActivityImpl)act;
		serviceCode = root.app_data.getApp_NECStamp_Code();
	}


	/**
	 * The listener must be non-null by the time any request finishes, since onLoadFinished calls
	 * it directly.
	 */
	public void setOnNECStampServiceCallbackListener(OnNECStampServiceCallbackListener l) {
		this.listener = l;
	}

	// --------------------------------------------------
	// サービスの開始（NEC API ロードの起点）
	// --------------------------------------------------
	public boolean onStartService() {

		// ユニークIDを作成する
		onCheckUUID();

		// カスタマIDがなければユーザー新規登録（EC1010）、カスタマNoがなければ会員登録（EC1020）
		return (onCheckUser()) && (onCheckMember());
	}

	// --------------------------------------------------
	// スタンプ登録のリクエスト（function=EC2040）
	// --------------------------------------------------
	public void onCheckPushStamp( String stampCode ) {

		// スタンプ登録APIのパラメータ
		function = "EC2040";		// アクションID（スタンプ登録）
		String stamp = stampCode;
		// stampCode is inserted as is between two & separators, so the caller must pass it already
		// in name=value form.
		String params = "svcCd=" + serviceCode + "&sysGbn=" + sysGbn + "&equipTyp=" + equipType + "&equipNo=" + equipNo
				+ "&custNo=" + custmerNo + "&" + stamp + "&function=" + function;

		// onCreateLoader reads the "url" and "params" keys back from this bundle.
		Bundle b = new Bundle();
		b.putString("url", serverURL);
		b.putString("params", params);

		// Loader起動
		activity.getSupportLoaderManager().initLoader(CHECK_PUSH_STAMP_ID, b, this);
	}


	// --------------------------------------------------
	// ユニークID作成（未作成の場合のみ）
	// --------------------------------------------------
	public void onCheckUUID() {
		// Only the first run generates a random UUID; it is stored as EQUIP_NO and reloaded by the
		// constructor later, so the same equipment number is sent on every launch.
		if( equipNo.isEmpty() || equipNo.equals("")) {
			//ランダム
			equipNo = UUID.randomUUID().toString();

            //--------------------
            //SharedPreferencesの取得
            String get_pref_id = ( activity.getResources().getString(R.string.pref_key) + "_" + activity.getResources().getString(R.string.pallet_app_id));
            // The file name is pref_key + "_" + pallet_app_id, the same name onSaveParameter and
            // onLoadParameter use, so all three share one file.
            SharedPreferences pref = activity.getSharedPreferences( get_pref_id, Context.MODE_PRIVATE);

            //--------------------
            //新しい記憶(編集）
            SharedPreferences.Editor editor = pref.edit();

            //--------------------
            //記憶の内容
            editor.putString("EQUIP_NO", equipNo);  //ユニークキー

            //--------------------
            //記憶反映の確定
            editor.apply();
		}
	}

	// --------------------------------------------------
	// ユーザー状態チェック
	// --------------------------------------------------
	private boolean onCheckUser() {
		// With no customer id, this sends the EC1010 registration with device fields only and
		// returns false; the && in onStartService then skips onCheckMember until the reply
		// arrives.
		if( custmerId.isEmpty() || custmerId.equals("")) {
			// ユーザーを登録する
			// アクション作成（function=EC1010）
			function = "EC1010";

			// パラメータ作成
			String params = "svcCd=" + serviceCode + "&sysGbn=" + sysGbn + "&equipTyp=" + equipType
					+ "&equipNo=" + equipNo + "&function=" + function;

			Bundle b = new Bundle();
			b.putString("url", serverURL);
			b.putString("params", params);

			// Loader起動
			activity.getSupportLoaderManager().initLoader(USER_REGISTER_ID, b, this);

			return false;
		}
		return true;
	}


	// --------------------------------------------------
	// ユーザーの会員チェック
	// --------------------------------------------------
	private boolean onCheckMember() {

		// Runs only after onCheckUser returned true, so custmerId is non-empty here and is sent as
		// custId with the gender, area and password fields.
		if( custmerNo.isEmpty() || custmerNo.equals("")){

			// 会員ではないようなので登録する
			// ユーザー登録アクション作成(function=EC1020)
			function = "EC1020";

			String params = "svcCd=" + serviceCode + "&sysGbn=" + sysGbn + "&equipTyp=" + equipType
					+ "&equipNo=" + equipNo + "&custId=" + custmerId + "&gen=" + gen + "&areaCd=" + areaCode
					+ "&custPwd=" + custmerPwd + "&function=" + function;

			Bundle b = new Bundle();
			b.putString("url", serverURL);
			b.putString("params", params);

			// Loader起動
			activity.getSupportLoaderManager().initLoader(USER_MEMBER_REGISTER_ID, b, this);

			// False means a request is pending; the result arrives later through the listener.
			return false;
		}
		return true;
	}



	// --------------------------------------------------
	// Loader生成時
	// --------------------------------------------------
	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// Loaderを作成
		try {
			// Returns null when the bundle lacks a URL payload or params.
			if (args != null) {
				String url = args.getString("url"); // URLを取得
				if(args.containsKey("params")) {
					String params = args.getString("params");
					// The loader is a static nested class and gets the application context, so it
					// holds no reference to this service or to the activity.
					return new NECStampLoader(activity.getApplicationContext(), url, params);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * JSONデータを取得
	 */
	private static class NECStampLoader extends AsyncTaskLoader<String> {

		private final String TAG = "NECStampLoader";
		private final String _url;
		private String _params;

		public NECStampLoader(Context context, String url, String params) {
			super(context);
			_url = url;
			_params =  params;
		}

		/**
		 * POSTs the params and reads the whole reply as one string; a timeout, an error before any
		 * data, or an empty body all yield "".
		 */
		public String loadInBackground() {
			HttpsURLConnection conn = null;
			InputStream is = null;
			InputStreamReader ir = null;
			StringBuilder json = null;
			FileOutputStream fos = null;
			boolean isOpened = false;

			try{

				URL url = new URL(_url) ;

				conn = (HttpsURLConnection)url.openConnection();

				// リクエストメソッド、タイムアウト設定
				conn.setRequestMethod("POST");
				// _params.getBytes() uses the platform default charset, which on Android is UTF-8,
				// matching this header.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setDoOutput(true);
				// Each timeout is 10 seconds; exceeding either one surfaces as the
				// SocketTimeoutException caught below.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setUseCaches(true);

				// パラメータを送信
				if ( false == _params.isEmpty() && false == _params.equals("") ) {
					OutputStream os = conn.getOutputStream();
					os.write(_params.getBytes());
					os.flush();
					os.close();
				}

				conn.connect();

				// データ取得して、文字列に変換
				is = conn.getInputStream();
				// -1 when the server sends no length; ensureCapacity ignores values that are not
				// positive, so no space is reserved in that case.
				int file_size  = conn.getContentLength();

				ir = new InputStreamReader(is);

				json = new StringBuilder();
				json.ensureCapacity(file_size);
				int size = 0;
				char[] line = new char[1024];
				// read returns -1 at end of stream; each pass appends up to 1024 chars.
				while(0 <= (size = ir.read(line)) ) {
					json.append(line, 0, size);
				}
				is.close();


			} catch(SocketTimeoutException ex) {
				//タイムアウト時処理
				try {
					// Logs the HTTP status for diagnosis; reading it may itself fail and is caught
					// separately.
					Log.d("responseCode", Integer.toString(conn.getResponseCode())) ;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// タイムアウト時は取得途中のデータを破棄する
				json = null;
				ex.printStackTrace();

			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				try {
					Log.d("responseCode", Integer.toString(conn.getResponseCode())) ;
				} catch (IOException e) {
					e.printStackTrace();
				}
				ex.printStackTrace();
			} catch (OutOfMemoryError ex) {
				try {
					Log.d("responseCode", Integer.toString(conn.getResponseCode())) ;
				} catch (IOException e) {
					e.printStackTrace();
				}
				ex.printStackTrace();

				// Running out of memory while reading ends the whole process.
				System.exit(-1);

			} finally {

				try{

					// 終了処理
					if(isOpened) fos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}

				// 通信終了
				if(json != null) json.trimToSize();

				if(conn != null)
					conn.disconnect();
			}

			// This loader therefore never delivers null; an empty result makes JSONObject throw in
			// onLoadFinished.
			if( json == null || json.length() == 0 ) {
				return "";
			}
			return json.toString();
		}

		@Override
		protected void onStartLoading() {
			// Every start issues a fresh request; no earlier result is reused.
			forceLoad();
		}
		@Override
		protected void onStopLoading() {
			cancelLoad();
		}
		@Override
		protected void onReset() {
			super.onReset();
		}
		@Override
		public void deliverResult(String data) {
			try{
				// Exceptions raised while delivering the result are logged and dropped.
				super.deliverResult(data);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		// Destroying the loader by id first lets the next initLoader with the same id start a new
		// request instead of redelivering this result.
		activity.getSupportLoaderManager().destroyLoader(loader.getId());

		boolean isEvent = false;

        try {
            // An empty or non-JSON response throws here and falls through to the listener with
            // false: onStampResult for the stamp request, onNECServiceResult for the others.
            JSONObject jsonData = new JSONObject(data);
            // A missing resCd or function key throws JSONException and takes the failure path
            // below.
            String resCode = jsonData.getString("resCd");
            String functionStr = jsonData.getString("function");

			//スタンプ登録結果(function = EC2040)
			if( functionStr.equals("EC2040") ) {
				// EC2040 is reported whatever resCd says, with the flag always true; the caller
				// judges success from the code.
				isEvent = onStampResultParse( jsonData );
				listener.onStampResult( resCode, isEvent );
				return;
			}

            // "0000" is the only success code; any other code falls through to the failure
            // handling with isEvent false.
            if( !resCode.isEmpty() && resCode.equals("0000") ) {
                //成功
				if( !functionStr.isEmpty() ) {
					//WebAPI取得情報の解析（function毎）
					//カスタマIDを取得(function = EC1010)
					if ( functionStr.equals("EC1010") ) {
						isEvent = onCustmerIdParse( jsonData );
					}
					else
					//カスタマNoを取得(function = EC1020)
					if ( functionStr.equals("EC1020") ) {
						isEvent = onCustmerNoParse( jsonData );
					}
				}
				//取得結果をSharedPreferenceに登録
				if ( isEvent ) {
					// Saves only when the parse found a non-empty value.
					onSaveParameter( functionStr );
				}
				if( functionStr.equals("EC1010") ) {
					// The new customer id is now in memory, so onCheckUser passes and
					// onCheckMember starts the EC1020 request.
					onStartService();
					return;
				}
				else if ( functionStr.equals("EC1020") ) {
					// True only when the EC1020 reply carried a non-empty customer number, which
					// has just been saved.
					listener.onNECServiceResult(isEvent);
					return;
				}
			}
        } catch (JSONException e) {
        }

		// 解析に失敗した場合
		if( data == null ) {
			Toast.makeText(activity, "データ取得に失敗しました。",
					Toast.LENGTH_LONG).show();
		}
		else if ( loader.getId() == CHECK_PUSH_STAMP_ID ) {
			// スタンプ登録（EC2040）の失敗はスタンプの結果として返す
			listener.onStampResult( "", false );
		}
		else {
			// Any reply that reaches this point reports false, e.g. an EC1010 or EC1020 reply
			// whose code is not "0000", or an unreadable reply from either request.
			listener.onNECServiceResult(isEvent);
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
	}



	// function = "EC1010"の時の処理
	private boolean onCustmerIdParse( JSONObject jsonObject ) throws JSONException {
		boolean ret = false;

		// isNull is also true for a missing key, so a reply with no result object leaves ret
		// false.
		if ( !jsonObject.isNull("result") && jsonObject.has("result") ) {
			// 取得したカスタマIDをセット
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if( jsonResult != null && jsonResult.has("custId") ) {
				//取得
				String cust = jsonResult.getString("custId");
				// An empty custId leaves the stored id unchanged and returns false.
				if ( !cust.isEmpty() ) {
					custmerId = cust;
					ret = true;
				}
			}
		}

		return ret;
	}

	// function = "EC1020"の時の処理
	private boolean onCustmerNoParse( JSONObject jsonObject ) throws JSONException {
		boolean ret = false;

		// Same checks as onCustmerIdParse, but for the custNo field.
		if ( !jsonObject.isNull("result") && jsonObject.has("result") ) {
			// 取得したカスタマNoをセット
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if( jsonResult != null && jsonResult.has("custNo") ) {
				//取得
				String cust = jsonResult.getString("custNo");
				if ( !cust.isEmpty() ) {
					custmerNo = cust;
					ret = true;
				}
			}
		}

		return ret;
	}


	// function = "EC2040"の時の処理（常に成功として扱う）
	private boolean onStampResultParse( JSONObject jsonObject ) {
		// Always true, so a stamp reply that parses as JSON reaches onStampResult with true.
		return true;
    }


	//SharedPreferenceにカスタマIDを保存
	private boolean onSaveParameter( String function ){

		//--------------------
		//SharedPreferencesの取得
		String get_pref_id = (activity.getResources().getString(R.string.pref_key) + "_" + activity.getResources().getString(R.string.pallet_app_id));
		// Same preferences file as onCheckUUID and onLoadParameter.
		SharedPreferences pref = activity.getSharedPreferences( get_pref_id, Context.MODE_PRIVATE);

		//--------------------
		//新しい記憶(編集）
		SharedPreferences.Editor editor = pref.edit();

		//--------------------
		//記憶の内容
		if ( function.equals("EC1010") ) {
			// Writes only the key for the finished function; for any other function the apply
			// commits an empty edit.
			editor.putString("CUSTMER_ID", custmerId);
		}
		else
		if ( function.equals("EC1020")) {
			editor.putString("CUSTMER_NO", custmerNo);
		}

		//--------------------
		//記憶反映の確定(apply)
		editor.apply();

		return true;
	}


	//SharedPreferenceからカスタマIDを読み込み
	private boolean onLoadParameter(){

		// 初期化
		String get_pref_id = ( activity.getResources().getString(R.string.pref_key) + "_" + activity.getResources().getString(R.string.pallet_app_id));
		SharedPreferences pref = activity.getSharedPreferences( get_pref_id, Context.MODE_PRIVATE);

		pref.edit();

		// "" is the default for each missing key, which makes the check methods start the matching
		// request.
		String em = pref.getString("EQUIP_NO","");
		equipNo  = em;

		String cid = pref.getString("CUSTMER_ID","");
		String cno = pref.getString("CUSTMER_NO","");
		custmerId = cid;
		custmerNo = cno;

		return true;
	}


	/**
	 * onNECServiceResult gets true only after a customer number was obtained and false for any
	 * failed reply; onStampResult gets the server's code with true, or "" with false when the
	 * reply could not be read.
	 */
	public interface OnNECStampServiceCallbackListener {
		// サービスの結果
		public void onNECServiceResult(boolean result);

		// スタンプ登録の結果
		public void onStampResult( String resCode, boolean result );
	}



}
