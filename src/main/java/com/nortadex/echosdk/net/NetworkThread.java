/*
 * Runs one blocking HTTP POST of URL-encoded form fields on its own thread and reports the outcome
 * to a Handler as a Message whose what field gives the result. A what of 1 carries the parsed
 * JSONObject with the request URL added under "url". A what of -2 carries a non-200 status code in
 * arg1. A what of -1 carries the thrown exception in obj. The caller starts the thread and reads
 * these codes on the handler's thread, while getCharset picks the encoding used to decode the
 * response body.
 */
package com.nortadex.echosdk.net;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;

import com.nortadex.echosdk.EchossLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Posts form data to a URL and sends the JSON response, or the failure,
 * to the given handler.
 */
public class NetworkThread extends Thread {

    private final String url;
	private final ArrayList<NameValuePair> formData;
    /**
     * Receives every result message; UI work belongs on the handler's thread, not on this one.
     */
    private final Handler handler;

    public NetworkThread(String url, ArrayList<NameValuePair> formData, Handler handler) {
        this.url = url;
        this.formData = formData;
        this.handler = handler;
    }

    public void run() {

        // Declared outside the try so finally can close it; it stays null if building the request
        // throws first.
        AndroidHttpClient httpClient = null;

        try {
            HttpPost httpPost = new HttpPost(url);
            // Form fields are sent URL-encoded as UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(formData,"UTF-8"));

            httpClient = AndroidHttpClient.newInstance("SmartCode (Android)");

            HttpParams httpParams = httpClient.getParams();
		    // Set the timeout in milliseconds until a connection is established.
		    int timeoutConnection = 10000;
		    // Connect and read waits are both 10 seconds; a timeout throws and is reported with
		    // what -1.
		    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 10000;
		    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		    // Also limits the wait for a connection from the connection manager to 10 seconds.
		    ConnManagerParams.setTimeout(httpParams , timeoutSocket);

            HttpResponse response = httpClient.execute(httpPost);

            // Only status 200 is parsed. Any other status, including other 2xx codes, is reported
            // with what -2.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity httpEntity = response.getEntity();

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                httpEntity.writeTo(body);
                body.flush();

                EchossLog.d("HTTP response :  " + body.toString(getCharset(httpEntity)));
                EchossLog.d("FOR : " + url + ":" + formData.toString());

                // A body that is not a JSON object throws here and is reported with what -1.
                JSONObject json = new JSONObject(body.toString(getCharset(httpEntity)));
                // Adding the URL lets a handler serving several requests tell which one a response
                // answers. An existing "url" key in the body is overwritten.
                json.put("url", url);
                
                body.close();

                Message message = Message.obtain(handler, 1);
                message.obj = json;
                message.sendToTarget();

            } else {
                EchossLog.d("HTTP returned :  " +
                        response.getStatusLine().getStatusCode() + "\nFOR : " + url + ":" + formData.toString());
                Message message = Message.obtain(handler, -2);
                message.arg1 = response.getStatusLine().getStatusCode();
                message.sendToTarget();
            }

        } catch (Exception e) {
            EchossLog.d(NetworkThread.class.getSimpleName(),
                    "Error accessing book search", e);
            Message message = Message.obtain(handler, -1);
            message.obj = e;
            message.sendToTarget();
        } finally {
            // Runs on every path, so the client is closed after success, a bad status or an
            // exception.
            if (httpClient != null) {
                httpClient.close();
            }
        }
    }

    /**
     * Returns the charset specified in the Content-Type of this header,
     * or UTF-8 if none can be found.
     */
    private static String getCharset(final HttpEntity entity) {
        String charset = "UTF-8";
        // A response without a Content-Type header keeps UTF-8.
        if (entity.getContentType() == null) return charset;
        // Reads the charset parameter of the first element only. For example, "text/html;
        // charset=ISO-8859-1" gives "ISO-8859-1", while an element without that parameter keeps
        // UTF-8.
        final HeaderElement values[] = entity.getContentType().getElements();
        if (values != null && values.length > 0) {
            if (values[0].getParameterByName("charset") != null) {
                charset = values[0].getParameterByName("charset").getValue();
            }
        }
        return charset;
    }
}
