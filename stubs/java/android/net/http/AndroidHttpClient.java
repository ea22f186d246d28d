/*
 * Stand-in for android.net.http.AndroidHttpClient, which later Android versions
 * (and android-all 15) no longer carry. It is written for this project on Apache
 * httpclient 4.5 and does the real HTTP work; only the members that
 * com.nortadex.echosdk.net.NetworkThread calls are here.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient client;

    private AndroidHttpClient(DefaultHttpClient client) {
        this.client = client;
    }

    /** A client that sends userAgent as its User-Agent header. */
    public static AndroidHttpClient newInstance(String userAgent) {
        // Unlike the platform client, no default timeouts are set here.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(new DefaultHttpClient(params));
    }

    /** The live parameters of this client; timeouts set here apply to later requests. */
    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /** Closes the connections; the client cannot be used afterwards. */
    public void close() {
        client.getConnectionManager().shutdown();
    }
}
