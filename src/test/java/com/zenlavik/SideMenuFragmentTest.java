/*
 * Checks, under Robolectric, that the side menu fragment inside the fully set-up main activity
 * turns the camera's raw setting strings into the app's display text. Known words become localized
 * strings, signed numbers are reformatted, unit and suffix words are swapped for resources, and
 * unrecognised text passes through.
 */
package com.zenlavik;

import static org.junit.Assert.*;

import com.zenlavik.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuFragmentTest {

    @Test
    public void translateValueShowsCameraValuesInTheUsersWords() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SideMenuFragment menu = (SideMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        assertEquals(activity.getString(R.string.item_superfine), menu.translateValue("Super Fine"));
        assertEquals(activity.getString(R.string.item_normal), menu.translateValue("normal"));
        assertEquals(activity.getString(R.string.item_date_time), menu.translateValue("date/time"));
        assertEquals(activity.getString(R.string.item_jp), menu.translateValue("JP"));
        // Signed two-digit values are reformatted rather than kept: here "+13" comes back as
        // "+4/3" and "-20" as "-2.0".
        assertEquals("+4/3", menu.translateValue("+13"));
        assertEquals("-2.0", menu.translateValue("-20"));
        assertEquals("5 " + activity.getString(R.string.item_min), menu.translateValue("5 min"));
        // The "P" after the line count is replaced by the resource text, and the frame rate keeps
        // its space.
        assertEquals("1080" + activity.getString(R.string.format_video_resolution) + " 30", menu.translateValue("1080P 30"));
        // Text with no mapping comes back unchanged.
        assertEquals("precise quality", menu.translateValue("precise quality"));
    }
}
