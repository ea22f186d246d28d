/*
 * Initializes the SDK and reports the outcome to the app. It collects cell-network identity, the
 * app signature hash and a device id, then sends an authorization request to a server chosen by
 * nation and server type. When the reply is accepted, it stores pattern, dot-count, magic-finger
 * and DPI settings in static fields that the protected getters expose, and the app hears back
 * through OnEchossManagerListener's OnInit or OnInitError. A lazily created instance holds the
 * device id, the last location, the message table and a bitmap cache; it also sends touch logs and
 * loads icons. An initialize entry point must run first, because getDeviceId, sendTouchLog and the
 * URL builders read the appContext and serverType it sets.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.widget.ImageView;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EchossManager {
	protected static boolean			debugEnabled					= false;

	/**
	 * When true, encryptParams replaces the plain parameter list with version, s, p and c entries.
	 */
	private static boolean 				encryptEnabled 				= true;

	/**
	 * Read by getAuthUrl and sendLog to pick a host group; any value other than the two named ones
	 * uses the third group.
	 */
	private static String 				nation 						= "nationJapan";  	// nationJapan / nationChina / 그 외

	/**
	 * Sent as version or sdkVer, and also hashed into the c value by encryptParams.
	 */
	private static String 				sdkVersion 					= "050001";
	protected static boolean 			flagEnabled = true;

	/**
	 * Overwritten by each initialize call and sent as sysGbn "D" or "R"; it does not choose the
	 * server.
	 */
	private static boolean 				devMode 					= true;
	private static boolean 				magicFingerEnabled 			= false;
	protected static int    			defaultDotCount				= 5;
	protected static final int			maxPointCount				= 5;		// 最大タッチポイント数

	/**
	 * Set true only when an SB4010 reply lists this app's package name as an appId; reset to false
	 * on a transport failure or an exception-model reply.
	 */
	private static boolean				appRegistered				= false;
	/**
	 * Filled from the reply's locUseTyp and handed to OnInit as its second argument.
	 */
	private static String				locationUseType				= "X"; 	// 위치 고정형 사용 타입
	/**
	 * Filled from the reply's crdlUseTyp and handed to OnInit as its first argument.
	 */
	private static String				credentialUseType			= "X";	// 자격증명 사용타입

	/**
	 * Becomes true when the server reply carries excptModlYn "Y".
	 */
	private static boolean				exceptionModel								// 예외 단말 모델 여부
																		= false;

	// Mobile Client 지원을 위한 정보
	protected static String 			mcc							= ""; 	// Mobile country code
	protected static String 			mnc							= ""; 	// Mobile network code
	protected static String 			cellId						= ""; 	// Cell-id ; Unique number used to identify each GSM base station sector
	protected static String 			lac		 					= ""; 	// Location area code

	/**
	 * Written by updateCellInfo as "GSM" or "CDMA", depending on which cast succeeds.
	 */
	protected static String 			networkType					= "";  	// CDMA, GSM
	protected static String 			baseStationId				= "";		// cdma network 전용
	protected static String 			cdmaLatitude				= "";		// cdma network 전용 latitude
	protected static String 			cdmaLongitude				= "";		// cdma network 전용 longitude

	/**
	 * Both boolean arrays below are allocated from this value at class load, so changing it later
	 * does not resize them.
	 */
	protected static int				patternCount		= 5;
	/**
	 * Index 0 starts true through the constructor; a reply with ptnTyp rewrites every entry.
	 */
	private static boolean[]			patternEnabled		= new boolean[patternCount];
	/**
	 * Defaults below apply until a reply supplies a value greater than 1; smaller values are
	 * ignored.
	 */
	private static int					touchDetectDotCount			= 3;		// 터치 인식 허용 개수
	private static int					authProcDotCount			= 5;		// 승인 처리 개수
	private static int					logTransmitDotCount	 		= 3;		// 로그 전송 개수
	private static int					effectApplyDotCount	 		= 3;
	/**
	 * A reply rebuilds this array from mgcFgrDotInfo, or from "3,4" when that field is absent or
	 * empty.
	 */
	private static boolean[]			magicFingerDots		= new boolean[patternCount];	// 매직핑거 점 인지 여부
	private static float				xDpi					= 0.0f;	// 서버에서 받아왔다면 이값을 사용
	private static float				yDpi					= 0.0f;	// 서버에서 받아왔다면 이값을 사용

	protected static String 			serviceCode 				= "";
	/**
	 * Base64 text of the SHA digest of the app's first signing certificate; passed to AES.encrypt
	 * when building the p parameter.
	 */
	private static String 				signatureHash 				= "";

	private static OnEchossManagerListener 	listener 				= null;

	/**
	 * autoRetry and retryTime are set only by initEchossLibAutoRetry and make handleInitFailure
	 * schedule another request instead of just reporting.
	 */
	private static boolean				autoRetry					= false;
	private static long					retryTime					= 0L;
	/**
	 * Limits the A001 report to one call while auto-retry keeps posting attempts.
	 */
	private static boolean				initErrorReported			= false;

	/**
	 * Checked only before a new retry is posted.
	 */
	private static boolean				retryStopped				= false;

	/**
	 * Cleared by initialize and filled from appContext on the first SB4010 reply, so the package
	 * name is read again after each initialization.
	 */
	private static String 				appPackageName 				= null;

	private static Context 				appContext 					= null;
	private static EchossManager 		instance 					= null;
	private double 						latitude, longitude;
	private HashMap<String, String> 	messages 					= null;
	private NetworkThread 				networkThread 				= null;
	private String 						deviceId 					= "";

	/**
	 * Writes the static patternEnabled array, so pattern 0 is on until a server reply with ptnTyp
	 * replaces all entries.
	 */
	protected EchossManager(){
		patternEnabled[0] = true; //패턴 기본 적용은 true;
	}

	/**
	 * Builds the built-in code-to-text table on first use; codes not in the table return an empty
	 * string rather than null. A server expoMsg may later replace the S001 text.
	 */
	protected final String getMessage(String type) {
		if ( this.messages == null ) {
			this.messages = new HashMap<String, String>();

			this.messages.put("A001", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
			this.messages.put("A002", "App IDが正しくないため SDKはご利用いただけません。初期化を実施し、再度お試しください。");
			this.messages.put("A003", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");

			this.messages.put("S001", "正確な承認のために再入力が必要です 改めて押してください。");
			this.messages.put("S002", "認証中です。結果を確認した後スタンプをください。");
			this.messages.put("S003", "ネットワーク状態が不安定です。ネットワーク状態を再確認し再度試してください。");

			this.messages.put("B001", "SDKが正常に初期化されず、SDK使用できません。");
			this.messages.put("B002", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
		}
		String msg = this.messages.get(type);
		return ( msg == null ) ? "" : msg;
	}

	protected static boolean isExceptionModel(){ return exceptionModel; }


	/**
	 * An index at or above patternCount returns false instead of reading past the array.
	 */
	protected static boolean isPatternEnabled(int idx) { return ( idx < patternCount ) ?  patternEnabled[idx] : false; }

	protected static int getTouchDetectDotCount() { return touchDetectDotCount; }
	protected static int getAuthProcDotCount() { return authProcDotCount; }
	protected static int getEffectApplyDotCount() { return effectApplyDotCount; }
	protected static float getXDpi(){ return xDpi; }
	protected static float getYDpi(){ return yDpi; }


	protected static boolean isAppRegistered(){ return EchossManager.appRegistered; }


	/**
	 * Picks the base URL first by nation, then by serverType. Combinations without an entry return
	 * "", so requestAuth then uses the request path alone. For example, "nationJapan" with
	 * TEST_SERVER returns a base ending in "/auth", and requestAuth appends "/auth/SB4010.action"
	 * to it.
	 */
	private static String getAuthUrl() {
		String url = "";
		if (EchossManager.nation == "nationJapan") {
			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {
			} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
				return "http://203.0.113.10:12210/auth";
			} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {
				return "http://jp.service.example/auth";
			}

		} else if (EchossManager.nation == "nationChina") {
			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {
			} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
				return "http://203.0.113.20:12200";
			} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {

			}
		} else {
			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {
				url = "http://203.0.113.30:12200";
			} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
				url = "http://login-dev.service.example";
			} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {
				url = "http://login.service.example";
			}
		}
		return url;
	}

	/**
	 * initialize maps type 0 to DEV_SERVER, 1 to TEST_SERVER and any other value to LIVE_SERVER.
	 */
	private static enum ServerType{ DEV_SERVER, TEST_SERVER, LIVE_SERVER }
	/**
	 * Stays null until initialize runs; with null, getAuthUrl and sendLog match no branch and use
	 * an empty host.
	 */
	private static EchossManager.ServerType serverType = null;

	/**
	 * isTestServer true gives type 1 (TEST_SERVER) and false gives type 2 (LIVE_SERVER); isDev
	 * only sets the sysGbn flag.
	 */
	public static void initEchossLib(Context context, String svcCd, boolean isTestServer, boolean isDev, OnEchossManagerListener listener)
	{
		initialize(context, svcCd, isTestServer ? 1 : 2, isDev, false, null, listener);
	}

	/**
	 * SDKの初期化を行います。
	 * ネットワークエラーの場合は retryTime(ms) 間隔で再要求します。
	 */
	public static void initEchossLibAutoRetry(Context context, String svcCd, boolean isTestServer, boolean isDev, OnEchossManagerListener listener, long retryTime){
		// Clearing the stop flag first means that calling this after stopEchossLibAutoRetry
		// resumes retrying; retryTime becomes the postDelayed delay in milliseconds.
		EchossManager.retryStopped = false;
		EchossManager.autoRetry = true;

		EchossManager.retryTime = retryTime;

		initialize(context, svcCd, isTestServer ? 1 : 2, isDev, false, null, listener);
	}

	/**
	 * Same as initEchossLib except that magic finger is enabled, so the request sends equipTyp
	 * "MA" instead of "SA".
	 */
	public static void initEchossMngrLib(Context context, String svcCd, boolean isTestServer, boolean isDev, OnEchossManagerListener listener)
	{
		initialize(context, svcCd, isTestServer ? 1 : 2, isDev, true, null, listener);
	}


	/**
	 * initInstance runs first so that appContext and the instance exist before getDeviceId and the
	 * request builders are used. Cell lookup happens before the network check, and the server
	 * request is the last step.
	 */
	private static void initialize(Context context, String svcCd, int type, boolean devMode, boolean magicFinger, String md, OnEchossManagerListener listener){
		initInstance(context);

		// Mobile Client 지원을 위한 정보
		try
		{
			// Any exception from the telephony calls lands in the empty catch, leaving the cell
			// fields at their previous values.
			CellLocation.requestLocationUpdate();
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation location = telephonyManager.getCellLocation();

			String networkOperator = telephonyManager.getNetworkOperator();
			if(networkOperator != null && !networkOperator.equals("")){
				// The operator string is split after three characters: "31026" gives mcc "310" and
				// mnc "26". A string shorter than three characters throws and is swallowed by the
				// catch.
				EchossManager.mcc = networkOperator.substring( 0, 3 );
				EchossManager.mnc = networkOperator.substring( 3 );
			}
			updateCellInfo(location);
			// Registers a new listener on every initialize call, so cell fields keep tracking
			// location changes after initialization.
			telephonyManager.listen( new PhoneStateListener(){
			    @Override
			    public void onCellLocationChanged(CellLocation location) {
			    	updateCellInfo(location);
			    }
			}, PhoneStateListener.LISTEN_CELL_LOCATION);
		}
		catch(Exception e)
		{

		}

		// Must be computed before encryptParams, which reads signatureHash to build p.
		EchossManager.signatureHash 		= getSignatureHash(context);

		EchossManager.appContext 			= context;

		EchossManager.serviceCode 			= svcCd;

		EchossManager.devMode 				= devMode;
		EchossManager.magicFingerEnabled 	= magicFinger;

		EchossManager.serverType			= ( type == 0 ) ? ServerType.DEV_SERVER
														: ( type == 1 ) ? ServerType.TEST_SERVER
																		: ServerType.LIVE_SERVER;

		EchossManager.listener				= listener;

		// Cleared so the reply handler reads the package name again from the new context.
		EchossManager.appPackageName        = null;
		// With no local network, handleInitFailure reports A001 and may schedule a retry; no
		// request is sent now.
		if ( !NetworkCheck.isAvailable(EchossManager.appContext) ) {
			//로컬 네트워크 체크
			getInstance().handleInitFailure();
		} else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("equipNo", getInstance().getDeviceId()));
	        params.add(new BasicNameValuePair("modlNm", Build.MODEL));
	        // Only equipNo and modlNm pass through encryption. The next four entries are appended
	        // in plain form, so with encryption on the list is version, s, p, c, version, sysGbn,
	        // equipTyp, svcCd.
	        params = getInstance().encryptParams(params);

			params.add(new BasicNameValuePair("version", 	EchossManager.sdkVersion));
			params.add(new BasicNameValuePair("sysGbn", 	(EchossManager.devMode) ? "D" : "R"));
			params.add(new BasicNameValuePair("equipTyp", 	(EchossManager.magicFingerEnabled) ? "MA" : "SA"));
			params.add(new BasicNameValuePair("svcCd", 		EchossManager.serviceCode));

			getInstance().requestAuth("/auth/SB4010.action", params);
		}

	}

	/**
	 * Reached both from initialize (no local network) and from DefaultHandler on transport codes
	 * -1 and -2. Without auto-retry, every failure is reported; with auto-retry, only the first is
	 * reported and another attempt is posted.
	 */
	private void handleInitFailure(){
        String msg = getInstance().getMessage("A001");

        if(autoRetry){
        	if( ! EchossManager.initErrorReported ) {
        		listener.OnInitError("A001", msg );

        		EchossManager.initErrorReported = true;
        	}

        	if(!EchossManager.retryStopped){
        		final EchossManager manager = this;
        		// new Handler() binds to the calling thread's Looper, so this path needs to run on
        		// a thread that has one.
        		Handler retryHandler = new Handler();
        		retryHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Rebuilds the same request as initialize but skips the cell lookup. If
						// the retry fails too, DefaultHandler calls back here, so attempts repeat
						// every retryTime until stopEchossLibAutoRetry is called or one succeeds.
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				        params.add(new BasicNameValuePair("equipNo", manager.getDeviceId()));
				        params.add(new BasicNameValuePair("modlNm", Build.MODEL));
				        params = manager.encryptParams(params);

						params.add(new BasicNameValuePair("version", 	EchossManager.sdkVersion));
						params.add(new BasicNameValuePair("sysGbn", 	(EchossManager.devMode) ? "D" : "R"));
						params.add(new BasicNameValuePair("equipTyp", 	(EchossManager.magicFingerEnabled) ? "MA" : "SA"));
						params.add(new BasicNameValuePair("svcCd", 		EchossManager.serviceCode));

						getInstance().requestAuth("/auth/SB4010.action", params);
					}
				}, EchossManager.retryTime);
        	}
		} else {
			listener.OnInitError("A001", msg);
		}
	}

	/**
	 * Stops new retries from being posted; a retry already posted still runs once.
	 */
	public static void stopEchossLibAutoRetry(){
		EchossManager.retryStopped = true;
	}


	/**
	 * Returns inside the loop, so only the first signature is hashed. It returns "" when the
	 * package lookup fails or the digest is unavailable. Base64.DEFAULT ends the text with a line
	 * break, and that break becomes part of signatureHash.
	 */
	private static String getSignatureHash(Context context){
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;

			for (Signature signature : signatures) {
				try {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());

	             	return Base64.encodeToString(md.digest(), Base64.DEFAULT);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	protected static Context getAppContext()	{
		return EchossManager.appContext;
	}
	/**
	 * Unlike initInstance, leaves appContext unchanged.
	 */
	protected static EchossManager getInstance(){
		if ( EchossManager.instance == null ) {
			synchronized(EchossManager.class) {
				EchossManager.instance = new EchossManager();
			}
		}

		return EchossManager.instance;
	}
	/**
	 * Always records the given context, even when the instance already exists.
	 */
	protected static EchossManager initInstance(Context context)	{
		EchossManager.appContext = context;
		if ( EchossManager.instance == null ) {
			synchronized(EchossManager.class) {
				EchossManager.instance = new EchossManager();
			}
		}

		return EchossManager.instance;
	}

	private Location lastLocation = null;
	/**
	 * A null location clears lastLocation but keeps the previous latitude and longitude.
	 */
	public static void setLoc(Location location)
	{
		EchossManager manager = getInstance();
		manager.lastLocation = location;
		if(manager.lastLocation!=null)
		{
			manager.latitude  = manager.lastLocation.getLatitude();
			manager.longitude = manager.lastLocation.getLongitude();
		}
	}

	/**
	 * Skips logging when maxCount is below logTransmitDotCount; with the default of 3, a count of
	 * 2 returns here and 3 sends. The timestamp is taken once, so the date and time fields agree.
	 */
	protected final void sendTouchLog(final Context context, final int maxCount, final boolean magicFinger, final String code) {
			if ( maxCount < EchossManager.logTransmitDotCount ) return;

    	final String todayDatetime = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss");
    	EchossLog.d("LOG -- max Count : " + maxCount + " Magic Finger : " + magicFinger + " code : " + code);

    	try {
    		final EchossManager manager = this;
    	    Thread thread = new Thread(new Runnable(){
    	    	public void run() {
    	    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    	    		params.add(new BasicNameValuePair("svcCd", 		EchossManager.serviceCode));
    	            params.add(new BasicNameValuePair("equipNo", 	manager.getDeviceId()));
    	            params.add(new BasicNameValuePair("osTyp", 		"A"));
    	            params.add(new BasicNameValuePair("osVer", 		Build.VERSION.RELEASE));
    	            params.add(new BasicNameValuePair("modlNm", 	Build.MODEL));
    	            params.add(new BasicNameValuePair("sdkVer", 	EchossManager.sdkVersion));
    	            params.add(new BasicNameValuePair("tchTyp", 	code));
    	            params.add(new BasicNameValuePair("inputDotCnt",String.valueOf(maxCount)));
    	            params.add(new BasicNameValuePair("mgcFgrYn", 	magicFinger ? "Y" : "N" ));
    	            // The formatted text is 14 characters: the first eight are yyyyMMdd and the
    	            // last six are HHmmss.
    	            params.add(new BasicNameValuePair("tchDt",		todayDatetime.substring(0, 8)));
    	            params.add(new BasicNameValuePair("tchTm",		todayDatetime.substring(8, 14)));

    	            // Cell fields come from updateCellInfo and stay empty when the telephony
    	            // lookup failed.
    	            params.add(new BasicNameValuePair("netTyp", EchossManager.networkType));
    	            params.add(new BasicNameValuePair("mcc", 	EchossManager.mcc));
    	            params.add(new BasicNameValuePair("mnc", 	EchossManager.mnc));

    	            params.add(new BasicNameValuePair("lac", 	EchossManager.lac));
    	            params.add(new BasicNameValuePair("cellId", EchossManager.cellId));
    	            params.add(new BasicNameValuePair("basestationId", 	EchossManager.baseStationId));
    	            params.add(new BasicNameValuePair("cdmaLati", 		EchossManager.cdmaLatitude));
    	            params.add(new BasicNameValuePair("cdmaLongti", 	EchossManager.cdmaLongitude));

    	            double lati = 0.0d;
    	            double longti = 0.0d;

					LocationManager locManager = (LocationManager)EchossManager.appContext.getSystemService(Context.LOCATION_SERVICE);
					boolean locProviderCheck = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ;
					boolean locProviderCheckNetwork = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ;

					// Coordinates are sent only when the GPS or network provider is enabled. They
					// come from setLoc, so they remain 0.0 unless startUpdateLocation has
					// delivered a fix.
					if(locProviderCheck  || locProviderCheckNetwork ) {
                        lati = EchossManager.initInstance(EchossManager.getAppContext()).getLatitude();
                        longti = EchossManager.initInstance(EchossManager.getAppContext()).getLongitude();
                    } else {
                        lati = 0.0d;
                        longti = 0.0d;
                    }

    	            params.add(new BasicNameValuePair("lati", 	String.valueOf(lati)));
    	            params.add(new BasicNameValuePair("longti", String.valueOf(longti)));
    	            manager.sendLog(context, "/log/SL0010.action", params);
    	        }
    	    });
    	    thread.run();
    	} catch(Exception ex) {
    	}
	}

	/**
	 * With no network the log is dropped without retry. The host is chosen by nation and
	 * serverType like getAuthUrl, and an unmatched combination leaves only the path. The reply
	 * goes to LogHandler, which only logs the result code.
	 */
	final void sendLog(Context context, String url, ArrayList<NameValuePair> params) {
    	if(NetworkCheck.isAvailable(context) ) {
	    	LogHandler handler = new LogHandler();
    		handler._url = url;

    		String host = "";
    		if (EchossManager.nation == "nationJapan") {
    			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {

    			} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
    				host = "http://203.0.113.10:12210/log";
    			} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {
    				host = "http://jp.service.example/log";
    			}

    		} else if (EchossManager.nation == "nationChina") {
    			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {

    			} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
    				host = "http://203.0.113.20:12300";
    			} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {

    			}
    		} else {
    			if ( EchossManager.serverType == ServerType.DEV_SERVER ) {
	    			host = "http://203.0.113.30:12300";
	    		} else if ( EchossManager.serverType == ServerType.TEST_SERVER ) {
	    			host = "http://events-dev.service.example";
	    		} else if ( EchossManager.serverType == ServerType.LIVE_SERVER ) {
	    			host = "http://events.service.example";
	    		}
    		}

	    	// Each call replaces the networkThread reference; earlier threads are not tracked.
	    	networkThread = new NetworkThread(host + url, params, handler);
	    	networkThread.start();
    	}
	}

    /**
     * Caches the first non-empty id. It uses the trimmed telephony device id and falls back to the
     * secure ANDROID_ID setting when the manager or its id is null. It needs appContext, so
     * initialization must come first.
     */
    protected final String getDeviceId() {
    	if(this.deviceId.equals(""))
    	{
	    	TelephonyManager tManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

	    	if( tManager != null && tManager.getDeviceId() != null ) {
	    		this.deviceId = tManager.getDeviceId().trim();
	    	} else {
	    		this.deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	    	}
    	}
    	return this.deviceId;
    }

    protected final double getLatitude() 	{ return latitude; }

    protected final double getLongitude() 	{ return longitude; }

    /**
     * Joins the list as name=value pairs separated by "&", with no URL encoding; for example
     * "equipNo=ID&modlNm=MODEL". Because the seed is the current time in milliseconds, s, p and c
     * differ on every call. When encryption is off, the input list is returned unchanged.
     */
    protected final ArrayList<NameValuePair> encryptParams(ArrayList<NameValuePair> params) {
    	String param = "";
    	if(EchossManager.encryptEnabled) {
    		for(int i=0;i<params.size();i++) {
        		if(i==0) {
        			param += (params.get(i).getName() + "=" + params.get(i).getValue());
        		} else {
        			param += ("&" + params.get(i).getName() + "=" + params.get(i).getValue());
        		}
        	}
        	String 		 version 	= EchossManager.sdkVersion;
        	String deviceIdHash =  getDeviceId();
        	String 		 seed 		= String.valueOf(System.currentTimeMillis());

        	byte[] sDigestBytes = SecureUtil.getDigest().digest( (seed + deviceIdHash).getBytes() );		// 디바이스 아이디 Hash 값
        	byte[] digestBytes =  SecureUtil.getDigest().digest( sDigestBytes );					// 바이트 배열로된 DeviceHash 를 Hashing

        	// E키를 생성하기 위한 바이트 배열 (결과는 사용되지 않음)
        	MessageDigest md = SecureUtil.getDigest();
        	md.update( digestBytes );
        	md.digest( version.getBytes() );

        	// If AES.encrypt throws, p is sent as an empty string and the request still goes out.
        	String keyHexString = "";
        	try {
        		keyHexString = AES.encrypt(seed + param, EchossManager.signatureHash);
        	} catch(Exception ex) { ex.printStackTrace(); }

        	// C키생성
        	MessageDigest eMd = SecureUtil.getDigest();
        	eMd.update( seed.getBytes() );
        	eMd.update( param.getBytes() );
        	eMd.update( sDigestBytes );
        	// Digesting version last completes the hash over seed, the joined parameters, the s
        	// bytes and version, in that order.
        	byte[] eKeyBytes = eMd.digest( version.getBytes() );

         	// 파라미터 설정
         	params = new ArrayList<NameValuePair>();
    		params.add( new BasicNameValuePair("version", 	version) );
    		params.add( new BasicNameValuePair("s", 		SecureUtil.encode(sDigestBytes)) );
    		params.add( new BasicNameValuePair("p", 		keyHexString) );
    		params.add( new BasicNameValuePair("c", 		SecureUtil.encode(eKeyBytes)) );
    	}

    	return params;
	}

	/**
	 * The reply is delivered to a new DefaultHandler; _url records the request path only.
	 */
	private void requestAuth(String url, ArrayList<NameValuePair> params) {
    	DefaultHandler handler = new DefaultHandler();
    	handler._url = url;

    	networkThread = new NetworkThread(getAuthUrl() + url, params, handler);
    	networkThread.start();
	}

	@SuppressLint("HandlerLeak")
	protected class DefaultHandler extends Handler {
		public String _url = "";

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case -1:
			case -2:
				EchossManager.appRegistered = false;
				getInstance().handleInitFailure();
				break;

			case 1:
				EchossManager manager = EchossManager.this;
				JSONObject jsonObject = (JSONObject)msg.obj;

				// Uses trxCd when present. Otherwise it strips the auth base URL's length from
				// "url": with the test base ending in "/auth" and url equal to that base plus
				// "/auth/SB4010.action", trxCd becomes "/auth/SB4010.action", which the test below
				// still matches.
				String trxCd = "";
				try {
					if(jsonObject.isNull("trxCd")) {
						String url_str = jsonObject.getString("url");
						trxCd = url_str.substring(getAuthUrl().length());
					}
					else {
						trxCd = jsonObject.getString("trxCd");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// 패턴 정보 가져오기
				if(trxCd.equals("SB4010") || trxCd.indexOf("SB4010") >= 0) {
					try {
						String resCd = jsonObject.getString("resCd");
						String resMsg = "";
						// A result code other than "0000" forwards the server's code and message
						// and returns before any setting changes.
						if(!StringUtils.equals(resCd, "0000")) {
							// 서버에서 Error가 온것임.
							if(EchossManager.listener != null) {
								resMsg = jsonObject.getString("resMsg");
								EchossManager.listener.OnInitError(resCd, resMsg);
							}
							return;
						}
						JSONObject result = jsonObject.getJSONObject("result");
						EchossLog.d("SB4010.action Result : " + result.toString());
						JSONArray rec = result.getJSONArray("rec");
						if(rec != null) {
	            			if(EchossManager.appPackageName == null) {
	            				EchossManager.appPackageName = EchossManager.appContext.getPackageName();
	            			}

	            			// 패키지 정보로 검색되는 APP ID와 단말에 패키지명이 등록되어 있다면 정상적으로 동작
	            			for(int idx=0; idx < rec.length(); idx++){
	            				String isReg = rec.getJSONObject(idx).getString("appId");
	            				if(isReg != null && isReg.equals(EchossManager.appPackageName)) {
	            					EchossManager.appRegistered = true;
	            					break;
	            				}
	            			}
	            			if(!EchossManager.appRegistered) {

	            				if(EchossManager.listener != null) {
	            					EchossManager.listener.OnInitError("A002", manager.getMessage("A002"));
	            				}

	            				return;
	            			}

	            			// 서버단에 예외사례 단말인지 체크
	            			if(result.has("excptModlYn")){
	            				String exceptionModelYn = result.getString("excptModlYn");
	            				if(exceptionModelYn != null && exceptionModelYn.equals("Y")){
	            					EchossManager.appRegistered = false;
	            					EchossManager.exceptionModel = true;
	            					if(EchossManager.listener != null) {
		            					EchossManager.listener.OnInitError("A003", manager.getMessage("A003"));
		            				}
	            					return;
	            				}
	            			}
	            			// 로케이션 사용 유형 설정
	            			EchossManager.locationUseType = result.getString("locUseTyp");
	            			// 자격증명 사용타입 설정
	            			EchossManager.credentialUseType = result.getString("crdlUseTyp");

	            			// Pattern Setup
	            			if(result.has("ptnTyp")) {
	            				String ptnTyp = result.getString("ptnTyp");

	            				// Each index is enabled when its digit appears in ptnTyp: "02"
	            				// enables patterns 0 and 2 and disables 1, 3 and 4.
	            				for(int idx = 0; idx < patternCount; idx++) {
	            					EchossManager.patternEnabled[idx] = ( ptnTyp.indexOf(String.valueOf(idx)) >= 0 );
	            				}
	            			}

	            			// 터치 인식 개수 ,  "tchDtectDotCnt",  "authProcDotCnt",  "logTrsmDotCnt", "efectAplyDotCnt"
	            			if(result.has("tchDtectDotCnt") && !result.isNull("tchDtectDotCnt")){
	            				int touchDotCount = result.getInt("tchDtectDotCnt");
								if(touchDotCount > 1) EchossManager.touchDetectDotCount = touchDotCount;
	            			}
	            			if(result.has("authProcDotCnt") && !result.isNull("authProcDotCnt")){
	            				int authDotCount =  result.getInt("authProcDotCnt");
								if(authDotCount > 1) EchossManager.authProcDotCount = authDotCount;
	            			}
	            			if(result.has("logTrsmDotCnt") && !result.isNull("logTrsmDotCnt" )){
	            				int logDotCount = result.getInt("logTrsmDotCnt");
								if(logDotCount > 1)  EchossManager.logTransmitDotCount = logDotCount;
	            			}
	            			if(result.has("efectAplyDotCnt") && !result.isNull("efectAplyDotCnt" )){
								int effectDotCount = result.getInt("efectAplyDotCnt");
								if(effectDotCount > 1)  EchossManager.effectApplyDotCount = effectDotCount;
			            	}

	            			// A non-empty expoMsg replaces the S001 text returned by getMessage.
	            			if(result.has("expoMsg") && !result.isNull("expoMsg" )){
	            				String expoMsg = result.getString("expoMsg");

	            				if(!expoMsg.equals("")){
	            					if(manager.messages == null) {
	            						manager.messages = new HashMap<String, String>();
	            					}
	            					manager.messages.put("S001", expoMsg);		// S001 메시지는 표출 메시지 임.
	            				}
	            			}

	            			String magicFingerDots = "3,4";

	            			if(result.has("mgcFgrDotInfo") && !result.isNull("mgcFgrDotInfo" )){
	            				String dotInfo = result.getString("mgcFgrDotInfo" );

	            				if(!dotInfo.equals("")){
	            					magicFingerDots = dotInfo;
	            				}
	            			}

	            			// Clearing first ensures that dots from an earlier reply do not remain
	            			// set.
	            			for(int idx = 0; idx < EchossManager.magicFingerDots.length; idx++ ){
	            				EchossManager.magicFingerDots[idx] = false;
	            			}

	            			String[] dotIndexes = magicFingerDots.split(",");

	            			for(int idx = 0; idx < dotIndexes.length; idx++ ){
	            				// Indexes at or above patternCount are skipped; a non-numeric or
	            				// negative entry throws, and the catch reports 9999.
	            				int mgcDotIdx = Integer.valueOf(dotIndexes[idx]);

	            				if(mgcDotIdx < patternCount ){
	            					EchossManager.magicFingerDots[mgcDotIdx] = true;
	            				}
	            			}

	            			// getString throws when either key is missing, and the catch then
	            			// reports 9999 even though the settings above are already applied. An
	            			// empty string keeps the previous DPI value.
	            			String xdpi = result.getString("xdpi");
	            			String ydpi = result.getString("ydpi");
	            			if(xdpi != null && !xdpi.equals(""))EchossManager.xDpi = (float)result.getDouble("xdpi");
		            		if(ydpi != null && !ydpi.equals(""))EchossManager.yDpi = (float)result.getDouble("ydpi");

	            			if ( credentialUseType != null && !credentialUseType.equals("M") ) {
	            				if ( credentialUseType.equals("O") ) {

	            				}
	            			}

	            			EchossLog.d("DPI : (" + xdpi + "," + ydpi+ ")\n"
	            					+ "터치 인식 허용 점수 : " + EchossManager.touchDetectDotCount + "점 이상\n"
	            					+ "승인처리 점수 : " + EchossManager.authProcDotCount + "점 이상\n"
	            					+ "로그 전송 점수 : " + EchossManager.logTransmitDotCount + "점 이상\n"
	            					+ "메시지 점수 : " + EchossManager.effectApplyDotCount + "점 이상\n"
	            					+ "매직핑거 실행 점수들 : " + magicFingerDots + "\n"
	            					+ "전송메시지 : " + manager.getMessage("S001"));

	            			//초기화 callback
	            			if(listener != null){
	            				EchossManager.listener.OnInit(EchossManager.credentialUseType, EchossManager.locationUseType);
	            			}
	            			return;
                    	}

	            		if(listener != null)
	            		{
	            			listener.OnInitError("A002", manager.getMessage("A002"));
	            		}
					} catch (Exception e) {
						e.printStackTrace();
						listener.OnInitError("9999", e.getMessage());
					}
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	protected class LogHandler extends Handler {
		public String _url = "";

		public LogHandler() {}

		@Override
		public void handleMessage(Message msg) {
			EchossLog.d("Log Result : " + msg.what);
		}
	}

	/**
	 * OnInitError receives A001 to A003, a server resCd, or 9999 together with a message; OnInit
	 * receives the credential use type first, then the location use type.
	 */
	public interface OnEchossManagerListener {
		void OnInit(String credentialUseType, String locationUseType);

		void OnInitError(String code, String message);
	}

	/**
	 * Tries three sources in order: the bitmap cache or a classpath resource named iconCode, then
	 * a field named iconCode in the app's R.drawable class found by reflection, then the classpath
	 * image "default_" + iconCode + ".png". A null iconCode leaves the view unchanged.
	 */
	protected static void loadImage(String packageName, ImageView view, String iconCode)
	{
		//For Cache
		if(iconCode != null) {
			Bitmap bmp = EchossManager.getInstance().loadBitmap(iconCode);
			if(bmp != null) {
				view.setImageBitmap(bmp);
				EchossLog.d("Image Load From EchossManager : " + iconCode);
				//For Runtime Resource
			} else {
				final String className = packageName + ".R";
				Class<?> drawableClass = null;
				int resId = 0;
				try {
					Class<?>[] classes = Class.forName(className).getClasses();
					for(int idx = 0; idx < classes.length; idx++){
						// A nested class name such as "pkg.R$drawable" splits into ["pkg.R",
						// "drawable"], so the second part names the resource type.
						String[] resTypeName = classes[idx].getName().split("\\$");
						if(resTypeName[1].equals("drawable")){
							drawableClass = classes[idx];
							break;
						}
					}
					if(drawableClass != null) resId = drawableClass.getField(iconCode).getInt(drawableClass);
				} catch (ClassNotFoundException | IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
					resId = 0;
				}

				if( resId > 0 ){
					Bitmap bitmap = BitmapFactory.decodeResource(EchossManager.appContext.getResources(), resId);
					view.setImageBitmap(bitmap);
					EchossManager manager = EchossManager.getInstance();
					if(bitmap != null && iconCode != null) {
						// Caching under iconCode lets the next call for the same icon return at
						// the first step.
						manager.bitmapCache.put(iconCode, bitmap);
					}
					EchossLog.d("Image Load From Resource : " + resId);
					//For Default
				} else {
					String defaultIcon = "default_" + iconCode + ".png";
					// The view is set even when the default image is missing, which leaves it with
					// a null bitmap.
					view.setImageBitmap(EchossManager.getInstance().loadBitmap(defaultIcon));
				}
			}
		}
	}

	//Cache
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * Looks in the cache first, then decodes the classpath resource with this exact name and
	 * caches the result; it returns null when neither source exists.
	 */
	private Bitmap loadBitmap(String name) {
		Bitmap bmp = this.bitmapCache.get(name);

		if(bmp == null) {
			InputStream is = EchossManager.class.getClassLoader().getResourceAsStream(name);
			if(is != null) {
				bmp = BitmapFactory.decodeStream(is);
				this.bitmapCache.put(name, bmp);
			}
		}
		return bmp;
	}

	/**
	 * 위치정보 업데이트 시작메소드. 종료 시 endUpdateLocation 을 호출해야 함.
	 * @param: context
	 */
	public static void startUpdateLocation(Context context) {
		// Asks for the best enabled provider at coarse accuracy; updates arrive at most every 1000
		// ms or 50 m and pass through locationListener into setLoc. The null Looper argument
		// delivers them on the calling thread's Looper.
		EchossManager manager = getInstance();
		if(manager.locationManager == null)
		{
			manager.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = manager.locationManager.getBestProvider(c, true);
        if(provider == null) return;	// 사용 가능한 위치 제공자가 없음
        manager.locationManager.requestLocationUpdates(provider, 1000, 50, manager.locationListener, null);
    }

	public static void endUpdateLocation()
	{
		// Does nothing if startUpdateLocation never created the location manager.
		EchossManager manager = getInstance();
		if(manager.locationManager != null){
			manager.locationManager.removeUpdates(manager.locationListener);
		}
	}

	private LocationManager locationManager = null;
	/**
	 * Only onLocationChanged acts; provider and status changes are ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
        public void onLocationChanged(Location location) {
        	EchossManager.setLoc(location);
        }

		@Override
        public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {}
    };



	/**
	 * Tries a GSM cast first and falls back to CDMA on ClassCastException. A null location throws
	 * in the GSM path and is swallowed by the outer catch, leaving every cell field unchanged.
	 * Only one network type's fields are written per call, so values from the other type remain.
	 */
	static void updateCellInfo(CellLocation location)
	{
		try{

			GsmCellLocation gsmLocation = null;
			CdmaCellLocation cdmaLocation = null;

			try{
				gsmLocation = (GsmCellLocation)location;
				System.out.println(gsmLocation.getCid());

				cellId = 	String.valueOf(gsmLocation.getCid()); 	// Cell-id ; Unique number used to identify each GSM base station sector
				lac = 		String.valueOf(gsmLocation.getLac()); 	// Location area code

				networkType = "GSM";
			}catch(ClassCastException e){
				cdmaLocation = (CdmaCellLocation)location;
				cdmaLocation.getNetworkId();
				cdmaLocation.getSystemId();

				baseStationId = 	String.valueOf(cdmaLocation.getBaseStationId());
				cdmaLatitude = 		String.valueOf(cdmaLocation.getBaseStationLatitude());
				cdmaLongitude = 	String.valueOf(cdmaLocation.getBaseStationLongitude());

				networkType = "CDMA";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
