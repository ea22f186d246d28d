/*
 * Stand-in servers for the outside hosts that the code names (not the real ones): plain HTTP on
 * 127.0.0.1:HTTP_PORT (StaticMap's port-80 server hands it every request that is not a map) and
 * HTTPS on 127.0.0.1:443 with the self-signed certificate that the build makes
 * (pom: stand-in-certificate). stubs/hosts points the names at this machine. Each request goes to
 * the handler registered for its Host header (route); unknown hosts get 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHosts implements HttpHandler {
	private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
	private static boolean started;
	/** The plain-HTTP side, behind StaticMap's port 80. */
	public static final int HTTP_PORT = 18081;

	private StandInHosts() {
	}

	/** Serves the given host names with the handler. */
	public static void route(HttpHandler handler, String... hosts) {
		for (String host : hosts) routes.put(host, handler);
	}

	/**
	 * Binds HTTP_PORT and 443. Must run before any Robolectric sandbox (the listener): the warm-up
	 * initialises SunJSSE before Conscrypt becomes the first security provider.
	 */
	public static synchronized String startOrReuse() throws Exception {
		if (started) return "hosts already served";
		InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		final HttpServer http, https;
		try {
			http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
			https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		} catch (BindException e) {
			return "hosts not served here, ports in use: " + e.getMessage();
		}
		SSLContext ctx = sslContext();
		ctx.createSSLEngine();
		((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ctx));
		StandInHosts dispatcher = new StandInHosts();
		for (final HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", dispatcher);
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
		started = true;
		return "hosts " + routes.keySet() + " served on 127.0.0.1:80 (through StaticMap) and :443";
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("stand-in.storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stand-in.keystore", "target/stand-in/server.p12"));
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		HttpHandler h = routes.get(host);
		System.out.println("stand-in: " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
		if (h != null) {
			h.handle(ex);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}
}
