/*
 * Stand-in web servers for the outside hosts that the code names (not the real ones): one plain
 * HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443, shared by every outside
 * stand-in, each of which adds its paths with serve(). stubs/hosts points the host names at
 * 127.0.0.1; the certificate (-Dstand-in.keystore, made by keytool in the build) names them.
 * The HTTPS side must start before any Robolectric sandbox inserts Conscrypt (StandInListener).
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OutsideHosts {
	private static HttpServer http, https;

	private OutsideHosts() {}

	/** Serves the path (and everything under it) on both ports; starts the servers on first use. */
	public static synchronized void serve(String path, HttpHandler handler) throws Exception {
		if (http == null) start();
		http.createContext(path, handler);
		https.createContext(path, handler);
	}

	private static void start() throws Exception {
		InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		HttpServer plain = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		char[] pass = System.getProperty("stand-in.storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stand-in.keystore", "target/stand-in/server.p12"))) {
			ks.load(in, pass);
		}
		// pinned to the JDK's TLS, and used once now, before Conscrypt becomes the first provider
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();
		secure.setHttpsConfigurator(new HttpsConfigurator(ctx));
		for (final HttpServer s : new HttpServer[] {plain, secure}) {
			// started from a daemon thread, so the server's dispatcher thread is a daemon too
			Thread t = new Thread(new Runnable() {
				public void run() {
					s.start();
				}
			});
			t.setDaemon(true);
			t.start();
			t.join();
		}
		http = plain;
		https = secure;
	}
}
