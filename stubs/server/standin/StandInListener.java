/*
 * Stand-in for the app's backend server (not the real one): surefire listener that starts the
 * stand-in Backend once per test JVM, before any Robolectric sandbox, or reuses one that already
 * answers on 127.0.0.1:18080, and the touch stamp's outside hosts (StampHosts on OutsideHosts).
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		System.out.println("stand-in: " + Backend.startOrReuse());
		System.out.println("stand-in: " + StampHosts.start());
	}
}
