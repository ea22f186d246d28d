/*
 * Signs and sends one Twitter API POST in the background with OAuth 1.0 HMAC-SHA1 and returns the
 * response body as the loader result. The constructors store the endpoint, the caller's sorted
 * OAuth parameters, the message and the token secret, and they read the consumer key and secret
 * from app resources. loadInBackground builds the signature base string from those parameters,
 * signs it, and writes the signature and parameters into the Authorization header. When sending,
 * it also puts the message in the query string. Each start of the loader runs a fresh request, and
 * a failure before reading begins yields null.
 */
package jp.gartador.zipangu.network.sns;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.zipangu.R;

public class TwitterRequestLoader extends AsyncTaskLoader<String> {
	/**
	 * This value is part of the signature base string and is also the HTTP method, so the two
	 * match only while this one field feeds both.
	 */
	private final String method = "POST";
    private final String _url;
    private HttpURLConnection connection;
    private URL url;
    private StringBuilder response = null;
    private SortedMap<String, String> _params = null;
    //twitter認証用のキー
    private final String TWITTER_KEY;
    private final String TWITTER_SECRET;
    private final String OAUTH_TOKEN_SECRET;
    /**
     * When true, status is taken out of the header parameters after signing and the message
     * travels in the query string instead; when false, the URL is used as given.
     */
    private boolean isSend = false;
    private final String SEND_MES;
    private Resources resource;



    //送信しない場合
    public TwitterRequestLoader(FragmentActivity mActivity, String url, SortedMap<String, String> params,String send_mes,String oauth_token_secret) {
    	
    	super(mActivity.getApplicationContext());
    	//loader用にurlを設定
        _url = url;
        //送信するパラメータを決定
        _params = params;
        // The first constructor therefore always makes a request without the query-string message.
        isSend = false;
        resource = mActivity.getResources();
        //TWITTER_認証用の値を取得
        TWITTER_KEY = resource.getString(R.string.twitter_key);
        TWITTER_SECRET = resource.getString(R.string.twitter_secret);
        // This is joined with the consumer secret, both encoded, as "consumerSecret&tokenSecret"
        // to form the HMAC key.
        OAUTH_TOKEN_SECRET = oauth_token_secret;
        //tweetするメッセージ
        SEND_MES=send_mes;
    }
    
    //送信の有無を指定する場合
    public TwitterRequestLoader(FragmentActivity mActivity, String url, SortedMap<String, String> params,boolean send,String send_mes,String oauth_token_secret) {
    	
    	super(mActivity.getApplicationContext());
    	//loader用にurlを設定
        _url = url;
        //送信するパラメータを決定
        _params = params;
        isSend = send;
        resource = mActivity.getResources();
        //TWITTER_認証用の値を取得
        TWITTER_KEY = resource.getString(R.string.twitter_key);
        TWITTER_SECRET = resource.getString(R.string.twitter_secret);
        OAUTH_TOKEN_SECRET = oauth_token_secret;
        //tweetするメッセージ
        SEND_MES=send_mes;
    }
    

    @Override
    public String loadInBackground() {
        // SortedMap iteration gives key order, which the signature base string needs. Keys and
        // values are percent-encoded (RFC 5849 3.6) before joining. An empty map leaves this empty,
        // and substring(1) then throws.
        String param_str = "";
        // A reload signs the caller's parameters again, so the signature and the status removal
        // below go to a copy, and no earlier body is kept as this load's result.
        SortedMap<String, String> params = new TreeMap<String, String>(_params);
        response = null;
        try {
        	//認証用のパラメータを付け合わせる
            for (Map.Entry<String, String> entry : params.entrySet()) {
                param_str = param_str + "&" + urlEncode(entry.getKey()) + "=" + urlEncode(entry.getValue());
            }
            //先頭の"&"を消す
            param_str = param_str.substring(1);
            //署名対象の文字列を作る
            String signature_base_str = method + "&" + urlEncode(_url) + "&" + urlEncode(param_str);
            //oauthシークレットの組み合わせ
            String oauth_signing_key = urlEncode(TWITTER_SECRET) + "&" + urlEncode(OAUTH_TOKEN_SECRET);
            //oauth_signing_keyから署名用の鍵を作る
            SecretKeySpec keySpec = new SecretKeySpec(oauth_signing_key.getBytes(), "HmacSHA1");
            //RawHMacを得るためにMacのクラスを用意
            Mac mac = Mac.getInstance(keySpec.getAlgorithm());
            // String.getBytes here and for the base string uses the platform default charset.
            mac.init(keySpec);
            //signature_base_strを変換
            byte[] rawHMac = mac.doFinal(signature_base_str.getBytes());
            //署名
            String oauth_signature = Base64.encodeToString(rawHMac, Base64.NO_WRAP);
            //paramsに署名を追記
            params.put("oauth_signature", oauth_signature);
            //twitter用にstatusを削除
            if(isSend){
            	// The signature is computed while status is still in the map, so status stays
            	// covered by the signature but is left out of the header; it reaches the server
            	// through the query string built below.
            	params.remove("status");
            }
            
            //各パラメータの値も同じようにエンコードする
            String oauth_header = "";
            // Header keys are written unencoded and only the values are percent-encoded, in the
            // map's key order, e.g. oauth_nonce="..", oauth_signature="..".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                oauth_header = oauth_header + ", "
                        + entry.getKey() + "=\""
                        + urlEncode(entry.getValue()) + "\"";
            }
            //先頭の", "を消す
            oauth_header = oauth_header.substring(2);
            //headerは"OAuth "から始まる
            oauth_header = "OAuth " + oauth_header;

            //sendしないなら
            if(!isSend){
            	Log.d("responseCode","isSend false");
            	url = new URL(_url);
            }
            //sendするなら
            else{
            	Log.d("responseCode","isSend true");
            	// The message is encoded with the same encoder used for signing.
            	url = new URL(_url+"?status="+urlEncode(SEND_MES));
            }
                      
            //コネクションを開く
            connection = (HttpURLConnection) url.openConnection();
            // No request body is written; all data goes in the header and, when sending, in the
            // URL.
            connection.setRequestMethod(method);
            //Authorizationヘッダを追加
            connection.setRequestProperty("Authorization", oauth_header);
            //コネクションする
            connection.connect();
            Log.d("responseCode","data null 4");
            // For HTTP error statuses this throws an IOException, which the catch below logs along
            // with the response code.
            InputStream stream = connection.getInputStream();
            Reader reader = new InputStreamReader(stream);
            response = new StringBuilder();
            char[] buf = new char[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // chars is appended.
            while (0 <= (n = reader.read(buf)))
            {
                response.append(buf,0,n);
            }
            Log.d("responseCode","data null 5");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Asking for the response code after a failure may throw again, so it has its own
            // catch.
            if (connection != null) {
                try {
                    Log.d("responseCode", String.valueOf(connection.getResponseCode()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

         String data=null;
        
        // response stays null when a caught failure happens before reading starts, so the result
        // is null; a failure inside the read loop leaves the part already read as the result.
        if(response==null){
        Log.d("responseCode","data null");
        	
        }
        else{
        	 data = response.toString();

        }
        
       

        return data;
    }

    @Override
    public void onStartLoading() {
        // No result is cached, so every start of the loader sends the request again.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // A load cancelled here has its result passed to onCanceled, not to deliverResult.
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(String data) {
    	
    	Log.d("responseCode","delever");
        // Null is passed on to the callbacks like any other result, so receivers have to handle
        // it.
        if(data==null){
        	Log.d("responseCode","data null");

        }
  
        super.deliverResult(data);
    }

    // RFC 3986 percent-encoding as OAuth requires: URLEncoder's "+" for a space, its unencoded "*"
    // and its encoded "~" are set right.
    private static String urlEncode(String string) {
        try {
            // For example, URLEncoder turns "a b*~" into "a+b*%7E", and the replacements then give
            // "a%20b%2A~".
            return URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrapper only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }


}
