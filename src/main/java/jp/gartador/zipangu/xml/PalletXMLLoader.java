/*
 * Downloads a document with an HTTP POST using Basic authentication and returns the body text as
 * the loader result. The constructor stores the endpoint, an optional request body and the
 * credentials. loadInBackground opens the connection, writes the body if there is one, reads the
 * whole response into a string and disconnects in every case. A failure before reading starts, or
 * an empty body, gives the empty string rather than null.
 */
package jp.gartador.zipangu.xml;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PalletXMLLoader extends AsyncTaskLoader<String> {

    private final String TAG = "PalletXMLLoader";
    private final String _url;
    private String _params;
    private String id;
    private String pass;

    public PalletXMLLoader(Context context, String url, String params,String id,String pass) {
        super(context);
        _url = url;
        _params = params;
        this.id = id;
        this.pass = pass;
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection connection = null;
        StringBuilder response = null;
        FileOutputStream fileOutput = null;

        try {

            // URLオブジェクト生成
            URL url = new URL(_url);

            // HttpURLConnectionオブジェクト生成
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The credentials are joined as "id:pass" and Base64-encoded without line breaks; for
            // id "a" and pass "b" the header is "Basic YTpi".
            byte[] values = (id + ":" + pass).getBytes();
            String token = Base64.encodeToString(values, Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + token);
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            // Both timeouts are 10 seconds, and an expired one surfaces as a
            // SocketTimeoutException.
            connection.setReadTimeout(10000);
            connection.setUseCaches(true);

            // リクエストオプション設定
            if (!_params.isEmpty() && !_params.equals("")) {
                // リクエストボディの指定
                OutputStream os = connection.getOutputStream();
                // The body is sent as platform-charset bytes, and no content type is set.
                os.write(_params.getBytes());
                os.flush();
                os.close();
            }

            InputStream stream = connection.getInputStream();
            // getContentLength is -1 when the server gives no length; ensureCapacity does nothing
            // for a nonpositive value, so the buffer then just grows as chunks arrive.
            int fileSize = connection.getContentLength();
            Reader reader = new InputStreamReader(stream);
            response = new StringBuilder();
            int n = 0;
            char[] buf = new char[1024];
            response.ensureCapacity(fileSize);
            // Reads in 1024-char chunks until read returns -1.
            while (0 <= (n = reader.read(buf))) {
                response.append(buf, 0, n);
            }
            if (stream != null)
                stream.close();

        } catch (SocketTimeoutException e) {
            try {
                // A timeout can only occur after connection is assigned; getResponseCode can throw
                // again, so it has its own catch.
                Log.d("responseCode", Integer.toString(connection.getResponseCode()));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // タイムアウト時は途中まで読んだ内容を捨てる
            response = null;
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            try {
                Log.d("responseCode", Integer.toString(connection.getResponseCode()));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            try {
                Log.d("responseCode", Integer.toString(connection.getResponseCode()));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            // Running out of memory while reading ends the whole process with status -1 after
            // logging.
            System.exit(-1);
        } finally {

            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (response != null) {
                // Releases capacity beyond the length actually read, which may be large after
                // ensureCapacity.
                response.trimToSize();
            }

            if (connection != null) {
                // Runs on success and after every caught failure.
                connection.disconnect();
            }
        }

        // The empty string stands for both a failed request and an empty body.
        return (response == null || response.length() == 0) ? "" : response.toString();

    }

    @Override
    public void onStartLoading() {
        // Each start triggers a new download, and nothing is cached between loads.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(String data) {
        try {
            // Exceptions thrown while delivering to the callbacks are printed and not rethrown.
            super.deliverResult(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
