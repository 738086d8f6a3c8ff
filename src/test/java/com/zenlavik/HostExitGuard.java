package com.zenlavik;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Host harness: the app ends its process with System.exit (CameraViewerApplication.exit). On a
 * device that ends the app; under the test runner it would end the runner itself, so while tests
 * run the call is refused and only recorded (the system property EXITED, seen from Robolectric's
 * sandbox too), and the app's thread that made it stops.
 */
public class HostExitGuard extends RunListener {
	public static final String EXITED = "host.app.exited";

	@Override
	public void testRunStarted(Description description) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				System.setProperty(EXITED, "true");
				throw new SecurityException("the app ended its process");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
	}

	@Override
	public void testRunFinished(Result result) {
		System.setSecurityManager(null);
	}
}
