/*
 * Runs in the background: it opens an image through the content resolver, streams its bytes as the
 * body of a POST sent with HTTP Basic credentials, and returns the response body as a string. A
 * timeout, a bad URL, an unreadable image or an error reply is logged, and the loader then returns
 * an empty string. An empty string therefore stands both for a failure and for an empty reply.
 * Starting the loader always forces a fresh upload, and stopping it cancels the upload.
 */
package jp.gartador.zipangu.network.accessor;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Uploads a picked image: POSTs its bytes as the raw body (application/octet-stream) with HTTP
 * Basic auth and returns the response body as a string, like PalletXMLLoader.
 */
public class PalletImageUploader extends AsyncTaskLoader<String> {

    private final String TAG = "PalletImageUploader";
    private final Context ctx;
    private final String _url;
    private final Uri imageUri;
    private String id;
    private String pass;

    public PalletImageUploader(Context ctx, String url, Uri imageUri, String user_id, String user_pass) {
        super(ctx);
        this.ctx = ctx;
        _url = url;
        this.imageUri = imageUri;
        this.id = user_id;
        this.pass = user_pass;
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection connection = null;
        StringBuilder response = null;
        InputStream image = null;

        try {
            // 画像を読み込む
            image = ctx.getContentResolver().openInputStream(imageUri);

            // HttpURLConnectionオブジェクト生成
            connection = (HttpURLConnection) new URL(_url).openConnection();
            connection.setRequestMethod("POST");
            // Joins id and pass with a colon and uses the platform default charset; NO_WRAP keeps
            // the header value on one line.
            byte[] values = (id + ":" + pass).getBytes();
            String token = Base64.encodeToString(values, Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + token);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);
            // Each limit is 10 s; exceeding either one lands in the SocketTimeoutException branch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // リクエストボディに画像をそのまま書く
            OutputStream os = connection.getOutputStream();
            // Copies the image in 8 KB chunks until read returns -1.
            byte[] buf = new byte[8192];
            int len;
            while ((len = image.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            os.close();

            // Reading the response sends the request; on an error status getInputStream throws
            // IOException, so the body is read only for successful replies.
            InputStream stream = connection.getInputStream();
            Reader reader = new InputStreamReader(stream);
            response = new StringBuilder();
            int n;
            char[] cbuf = new char[1024];
            // read returns -1 at end of stream, which ends the loop; a read of 0 characters does
            // not stop it.
            while (0 <= (n = reader.read(cbuf))) {
                response.append(cbuf, 0, n);
            }
            stream.close();

        } catch (SocketTimeoutException e) {
            // タイムアウト時は途中まで読んだ内容を捨てる
            response = null;
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Also a missing or unreadable image (openInputStream throws FileNotFoundException).
            if (connection != null) {
                try {
                    // getResponseCode can throw too, for example when no reply arrived, hence the
                    // nested catch.
                    Log.d("responseCode", Integer.toString(connection.getResponseCode()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } finally {
            // Closing in finally releases the image stream and the connection on success and
            // failure alike.
            if (image != null) {
                try {
                    image.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return (response == null || response.length() == 0) ? "" : response.toString();
    }

    @Override
    public void onStartLoading() {
        // forceLoad ignores any earlier result, so each start uploads the image again.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(String data) {
        // An exception thrown while delivering the result is logged instead of reaching the
        // caller.
        try {
            super.deliverResult(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
