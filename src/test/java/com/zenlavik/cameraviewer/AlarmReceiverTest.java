/*
 * Calls the alarm receiver directly with an empty intent and checks that it starts StarterActivity
 * with FLAG_ACTIVITY_NEW_TASK. Android requires that flag when an activity is started from a
 * context that is not an activity, as the application here is.
 */
package com.zenlavik.cameraviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	@Test
	public void alarmOpensStarter() {
		Application app = RuntimeEnvironment.getApplication();
		new com.zenlavik.camera.AlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(com.zenlavik.camera.StarterActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
