/*
 * Stand-in for the app's backend server (not the real one): surefire listener that starts the
 * stand-in Backend once per test JVM, before any Robolectric sandbox, or reuses one that already
 * answers on 127.0.0.1:18080; then the stand-ins of the outside hosts: the static map (StaticMap,
 * port 80, which hands other plain-HTTP hosts on to StandInHosts) and StandInHosts (HTTPS on 443).
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		System.out.println("stand-in: " + Backend.startOrReuse());
		System.out.println("stand-in: " + StaticMap.startOrReuse());
		// outside hosts: one route line per stand-in
		StandInHosts.route(TwitterStandIn.get(), "api.twitter.com", "twitter.com");
		System.out.println("stand-in: " + StandInHosts.startOrReuse());
	}
}
