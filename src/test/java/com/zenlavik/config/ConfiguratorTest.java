/*
 * Checks that both configurators report a small screen on a device configured as small, portrait
 * and mdpi.
 */
package com.zenlavik.config;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfiguratorTest {

	/** A small phone, 240x400 pixels, is a small screen to both configurators. */
	@Test
	@Config(qualifiers = "w240dp-h400dp-small-port-mdpi")
	public void smallScreenIsReportedSmall() {
		// The plain Application set on the class keeps the app's own Application from starting,
		// and the activity picks up the test's screen qualifiers.
		Activity act = Robolectric.buildActivity(Activity.class).create().get();
		assertTrue(new AdvancedConfigurator(act, false).isSmallScreen());
		assertTrue(new DefaultConfigurator(act).isSmallScreen());
	}
}
