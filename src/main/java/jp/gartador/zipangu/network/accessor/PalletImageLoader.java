/*
 * Fetches one image over HTTP or HTTPS on a loader background thread and returns a Bitmap, or null
 * when the request or decoding fails. The constructor stores the URL, the POST body and the
 * Basic-auth credentials, and it measures the display width once. For URLs that do not start with
 * "http:", loadInBackground sends the same authenticated POST twice. The first response is read
 * only for its pixel size, which sets a power-of-two sample factor against the display width. The
 * second response is buffered and decoded with that factor. Plain "http:" URLs are posted once and
 * decoded at full size.
 */
package jp.gartador.zipangu.network.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 画像読み込みスレッド
 *
 */
public class PalletImageLoader extends AsyncTaskLoader<Bitmap> {

    private final String TAG = "PalletImageLoader";

    /**
     * Public so that callers can read it. loadInBackground clears it at the start of every load,
     * and none of the shown code sets it to true.
     */
    public boolean maintenance = false;    //メンテナンス中を示すフラグ

    private String _url;
    private String _params;
    private int counter = 0;
    private int file_size = 0;
    private boolean isStopped = false;

    private String id = "";
    private String pass = "";
    //お知らせ追加（画面幅を格納する変数）
    private int DEVICE_WIDTH, DEVICE_HEIGHT;

    /**
     * The display size is read here only once, so a later rotation is not reflected in the
     * sampling that loadInBackground does.
     */
    public PalletImageLoader(Context context, String url, String parameters, String id, String pass) {
        super(context);
        this._url = url;
        this._params = parameters;
        this.id = id;
        this.pass = pass;

        Display disp;
        //お知らせ追加（デバイスの縦横幅を取得）
        //TODO 正しく取れるかコンパイルして動作確認すること
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        disp = wm.getDefaultDisplay();

        //表示サイズを取得
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            //SDKが13未満の場合
            DEVICE_WIDTH = disp.getWidth();
            DEVICE_HEIGHT = disp.getHeight();
        } else {
            //SDKが13以上の場合
            Point size = new Point();
            // From API 13 on, getSize fills the Point in one call; older releases use the separate
            // width and height getters above.
            disp.getSize(size);
            DEVICE_WIDTH = size.x;
            DEVICE_HEIGHT = size.y;
        }

    }

    @Override
    public Bitmap loadInBackground() {
        // Cleared on every run because the same loader instance, and this public flag, can serve
        // more than one load.
        maintenance = false;
        Bitmap bmp = null;
        InputStream is = null;
        InputStreamReader in = null;
        StringBuilder sb = null;
        HttpURLConnection connection = null;
        FileOutputStream fstr = null;
        boolean addCacheFlag = false;

        try {
            // Any URL that does not start with "http:" takes the authenticated HTTPS path. URLs
            // with the static map prefix also start with "http:", so they take the plain branch
            // below.
            if (!_url.startsWith("http://maps.google.com/maps/api/staticmap") && !_url.startsWith("http:")) {
                // HTTPS接続（Basic認証付き）
                URL url = new URL(_url);
                HttpsURLConnection connection_https = (HttpsURLConnection) url.openConnection();
                // リクエストメソッドをPOSTにする
                connection_https.setRequestMethod("POST");
                // 出力をする
                // ※GETの場合は必要なし
                connection_https.setDoOutput(true);
                // ---タイムアウト時間（接続）---
                connection_https.setConnectTimeout(1000 * 10);
                // ---タイムアウト時間（取得）---
                connection_https.setReadTimeout(1000 * 10);
                // キャッシュを使用
                connection_https.setUseCaches(true);
                // Basic認証ヘッダ
                byte[] auth = (id + ":" + pass).getBytes();
                // NO_WRAP keeps line breaks out of the encoded credentials, and a header value
                // cannot contain line breaks.
                String basic = Base64.encodeToString(auth, Base64.NO_WRAP);
                connection_https.setRequestProperty("Authorization", "Basic " + basic);
                // リクエストパラメータの送信
                if (_params != null && !_params.isEmpty() && !_params.equals("")) {
                    OutputStream os = connection_https.getOutputStream();
                    os.write(_params.getBytes());
                    os.flush();
                    os.close();
                }
                is = connection_https.getInputStream();
                BufferedInputStream buf = new BufferedInputStream(is);
                //お知らせ追加（画面幅に合わせて画像サイズを調整）
                //画像サイズを取得
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
                // allocates no pixels. It still consumes the response stream, so a second request
                // is needed below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(buf, null, options);

                //画面幅にあわせて拡大・縮小
                //拡大率を取得してだいたい画面サイズになるように縮小する
                float zoom = (float) options.outWidth / this.DEVICE_WIDTH;
                if (zoom > 2) {
                    int scale = 2;
                    for (; scale <= zoom; scale *= 2) {
                        options.inSampleSize = scale;
                    }
                }
                // This must be cleared first, or the final decode would again fill only the bounds
                // and return no bitmap.
                options.inJustDecodeBounds = false;
                is.close();

                // The second request repeats the URL, method, timeouts, header and body of the
                // first, so it should return the same image that the size probe measured.
                url = new URL(_url);
                connection_https = (HttpsURLConnection) url.openConnection();
                // リクエストメソッドをPOSTにする
                connection_https.setRequestMethod("POST");
                // 出力をする
                // ※GETの場合は必要なし
                connection_https.setDoOutput(true);
                // ---タイムアウト時間（接続）---
                connection_https.setConnectTimeout(1000 * 10);
                // ---タイムアウト時間（取得）---
                connection_https.setReadTimeout(1000 * 10);
                // キャッシュを使用
                connection_https.setUseCaches(true);
                connection_https.setRequestProperty("Authorization", "Basic " + basic);
                // リクエストパラメータの送信
                if (_params != null && !_params.isEmpty() && !_params.equals("")) {
                    OutputStream os = connection_https.getOutputStream();
                    os.write(_params.getBytes());
                    os.flush();
                    os.close();
                }

                //読込み専用のストリーム初期化
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                is = connection_https.getInputStream();
                // The whole body is buffered in memory before decoding. A very large response can
                // throw OutOfMemoryError, which the outer catch turns into a null result.
                byte[] buffer = new byte[1024];

                try {
                    //最後まで読み込む
                    int size = -1;
                    // Copies the body in chunks of 1024 bytes until read returns -1. The image is
                    // decoded only after the whole body is in memory.
                    while ((size = is.read(buffer)) != -1) {
                        //書込み
                        output.write(buffer, 0, size);
                    }
                    //読込んだデータをbyte[]へ格納
                    byte[] bytes = output.toByteArray();
                    //デコード
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } finally {
                    // Runs whether or not reading or decoding throws; any exception still reaches
                    // the outer handlers.
                    output.close();
                }
            } else {
                Log.d(TAG, "url " + _url);
                Log.d(TAG, "param " + _params);
                URL url = new URL(_url);
                connection = (HttpURLConnection) url.openConnection();
                // リクエストメソッドをPOSTにする
                connection.setRequestMethod("POST");
                // 出力をする
                // ※GETの場合は必要なし
                connection.setDoOutput(true);
                // ---タイムアウト時間（接続）---
                connection.setConnectTimeout(1000 * 10);
                // ---タイムアウト時間（取得）---
                connection.setReadTimeout(1000 * 10);
                // キャッシュを使用
                connection.setUseCaches(true);
                // リクエストパラメータの送信
                if (_params != null && !_params.isEmpty() && !_params.equals("")) {
                    OutputStream os = connection.getOutputStream();
                    os.write(_params.getBytes());
                    os.flush();
                    os.close();
                }
                is = connection.getInputStream();
                BufferedInputStream buf = new BufferedInputStream(is);
                // This path has no bounds pass and no sampling, so the image is decoded at its
                // full size.
                bmp = BitmapFactory.decodeStream(buf);
                in = new InputStreamReader(is);

                // After decoding, whatever is still left on the raw stream is read as characters
                // into sb; that text is not part of the result.
                char[] tmp = new char[1024];
                int len = 0;
                sb = new StringBuilder();
                while ((len = in.read(tmp)) != -1) {
                    sb.append(tmp, 0, len);
                }
            }

        } catch (MalformedURLException e) {
            // A malformed URL leaves bmp null, so the method returns null.
            e.printStackTrace();
        } catch (IOException e) {
            // connection is set only on the plain branch, so a response code is logged only for
            // "http:" requests. Asking for the code can itself throw, and that is caught
            // separately.
            if (connection != null) {
                try {
                    Log.d("responseCode", Integer.toString(connection.getResponseCode()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep a
            // large image from ending the loader thread.
            if (connection != null) {
                try {
                    Log.d("responseCode", Integer.toString(connection.getResponseCode()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            // Running out of memory returns null to the caller, as any other failed load does.
            return null;

        } finally {
            if (addCacheFlag) {
                try {
                    fstr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (sb != null) {
                sb.trimToSize();
            }
            // Only the plain HTTP connection is held in this variable, so only that connection is
            // disconnected here.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The result is null when a decode could not read an image or when any of the caught
        // failures occurred.
        return bmp;
    }

    @Override
    public void onStartLoading() {
        // Each start forces a new network load; no earlier bitmap is kept to be delivered again.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // Asks the loader framework to cancel the load that is running when the loader is stopped.
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(Bitmap data) {
        // Passes the bitmap on unchanged, and it is delivered even when it is null.
        super.deliverResult(data);
    }

}
