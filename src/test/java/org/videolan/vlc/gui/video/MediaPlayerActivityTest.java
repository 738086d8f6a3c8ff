/*
 * Checks that MediaPlayerActivity.start, called from a plain host activity, records an intent that
 * opens a player for the given RTSP clip with the given title string. The intent is replayed into
 * a new MediaPlayerActivity. VideoPlayerActivityTest.waitUntil then waits until LibVLC plays
 * exactly that clip.
 */
package org.videolan.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	@Test
	public void clipPlaysWithItsTitle() throws Exception {
		// The clip address below uses this same IP, so the player points at the address the
		// application was told to reach.
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		Activity gallery = Robolectric.setupActivity(Activity.class);
		String clip = "rtsp://127.0.0.1/tmp/fuse_d/DCIM/100MEDIA/clip0001.mp4";
		MediaPlayerActivity.start(gallery, clip, "2024/05/01 10:00:00", false, true);
		Intent next = shadowOf(gallery).getNextStartedActivity();
		ActivityController<MediaPlayerActivity> c = Robolectric.buildActivity(MediaPlayerActivity.class, next).setup();
		VideoPlayerActivityTest.waitUntil(() -> LibVLC.getExistingInstance() != null
				&& clip.equals(LibVLC.getExistingInstance().getMrl()) && LibVLC.getExistingInstance().isPlaying());
		assertEquals("2024/05/01 10:00:00", ((TextView) c.get().findViewById(R.id.media_title)).getText().toString());
	}
}
