/*
 * Drives the splash screen through Robolectric. After setup its logo view holds the portrait
 * drawable, and a landscape configuration change swaps in the landscape one. Only after a delay
 * does the activity start MainActivity and finish itself. The delay is waited out in real time
 * because a Timer thread fires it, and the main looper is then idled repeatedly so that whatever
 * that thread posted runs before the started intent is read.
 */
package com.zenlavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ImageView;

import com.zenlavik.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void splashShowsLogoInEitherOrientationThenOpensMain() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        ImageView logo = (ImageView) start.findViewById(R.id.logo);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Adding the land qualifier before the configuration change makes the reloaded resources
        // resolve to the landscape drawable.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(start.getResources().getConfiguration()));
        assertEquals(R.drawable.logo_land, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Right after setup nothing has been started yet, so the switch cannot happen before the
        // delay.
        assertNull(shadowOf(start).getNextStartedActivity());
        Thread.sleep(4000);
        Intent next = null;
        // The Timer thread may run late on a busy machine.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            // Runs tasks the timer thread posted to the main thread, which is where the start
            // happens.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
