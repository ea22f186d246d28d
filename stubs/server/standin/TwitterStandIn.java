/*
 * Stand-in for Twitter's sign-in (OAuth 1.0a, PIN flow) and tweet service (not the real one), served
 * by StandInHosts for api.twitter.com (HTTPS) and twitter.com (the authorize page). It checks the
 * HMAC-SHA1 signature of every POST with the app's consumer secret and the token's secret, as RFC
 * 5849 section 3.4 has it (the query's status decoded and percent-encoded again in the base
 * string), issues request tokens, a PIN on the authorize page (there are no accounts: whoever opens
 * the page authorizes), access tokens, and records each posted status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterStandIn implements HttpHandler {
	/** The app's consumer credentials (strings twitter_key / twitter_secret must equal them). */
	static final String CONSUMER_KEY = "zipangu_twitter_key", CONSUMER_SECRET = "zipangu_twitter_secret";
	private static final TwitterStandIn running = new TwitterStandIn();
	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> requestTokens = new HashMap<String, String>(), pins = new HashMap<String, String>(),
			accessTokens = new HashMap<String, String>();
	private final List<String> statuses = new ArrayList<String>();
	private int issued;

	public static TwitterStandIn get() {
		return running;
	}

	/** The statuses posted so far, oldest first. */
	public synchronized List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	/** How many request tokens (sign-ins) were handed out. */
	public synchronized int signIns() {
		return issued;
	}

	public synchronized void reset() {
		requestTokens.clear();
		pins.clear();
		accessTokens.clear();
		statuses.clear();
		issued = 0;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth/authorize")) {
			String token = query(ex).get("oauth_token");
			if (token == null || !requestTokens.containsKey(token)) {
				answer(ex, 400, "text/html", "<html><body><p>このページは無効です。</p></body></html>");
				return;
			}
			if (!pins.containsKey(token)) pins.put(token, String.format("%07d", random.nextInt(10000000)));
			answer(ex, 200, "text/html", "<html><body><h1>アプリ連携を許可しました</h1><p>アプリに戻り、次のPINを入力してください。</p><p>PIN: <code>"
					+ pins.get(token) + "</code></p></body></html>");
			return;
		}
		Map<String, String> oauth = new TreeMap<String, String>();
		Matcher m = PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		String token = oauth.get("oauth_token");
		String secret = path.equals("/oauth/request_token") ? "" : path.equals("/oauth/access_token") ? requestTokens.get(token)
				: path.equals("/1.1/statuses/update.json") ? accessTokens.get(token) : null;
		if (!ex.getRequestMethod().equals("POST") || secret == null) {
			answer(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			return;
		}
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !signature(ex, oauth, secret).equals(oauth.get("oauth_signature"))) {
			answer(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
			return;
		}
		if (path.equals("/oauth/request_token")) {
			issued++;
			answer(ex, 200, "text/plain", issue(requestTokens) + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			if (!String.valueOf(pins.get(token)).equals(oauth.get("oauth_verifier"))) {
				answer(ex, 401, "text/plain", "Invalid oauth_verifier parameter");
				return;
			}
			requestTokens.remove(token);
			pins.remove(token);
			answer(ex, 200, "text/plain", issue(accessTokens) + "&user_id=1&screen_name=stand_in");
		} else {
			String status = query(ex).get("status");
			if (status == null || status.codePointCount(0, status.length()) > 140) {
				answer(ex, 403, "application/json", "{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}");
				return;
			}
			statuses.add(status);
			answer(ex, 200, "application/json", "{\"id\":" + statuses.size() + ",\"text\":\"" + status.replace("\\", "\\\\")
					.replace("\"", "\\\"").replace("\n", "\\n") + "\"}");
		}
	}

	/** A new token and its secret, kept in the map, as the answer's first two fields. */
	private String issue(Map<String, String> into) {
		String token = hex(20), secret = hex(20);
		into.put(token, secret);
		return "oauth_token=" + token + "&oauth_token_secret=" + secret;
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	/** POST&enc(url)&enc(k=v&...) over the sorted, encoded oauth_* values and decoded query values; key enc(consumer secret)&enc(token secret). */
	private static String signature(HttpExchange ex, Map<String, String> oauth, String tokenSecret) throws IOException {
		TreeMap<String, String> signed = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : oauth.entrySet()) signed.put(enc(e.getKey()), enc(e.getValue()));
		signed.remove("oauth_signature");
		for (Map.Entry<String, String> e : query(ex).entrySet()) signed.put(enc(e.getKey()), enc(e.getValue()));
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) params.append('&').append(e.getKey()).append('=').append(e.getValue());
		String url = "https://" + ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getPath();
		String base = "POST&" + enc(url) + "&" + enc(params.substring(1));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(CONSUMER_SECRET) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		return Backend.form((raw == null ? "" : raw).getBytes(StandardCharsets.UTF_8));
	}

	/** RFC 3986 percent-encoding (RFC 5849 section 3.6): a space is %20, "*" is encoded, "~" is not. */
	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
		Backend.answer(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
