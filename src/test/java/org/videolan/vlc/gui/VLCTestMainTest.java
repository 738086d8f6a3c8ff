/*
 * Robolectric tests of the VLCTestMain screen. One test types an RTSP address, starts it and polls
 * until the player reports that location, then checks LibVLC and the next started activity. One
 * opens the settings screen and checks which port inputs switch LibVLC's output mode. One sets a
 * system property that makes LibVLC unavailable and checks the error screen. That property is
 * JVM-wide, so tearDown clears it before the next test builds a screen.
 */
package org.videolan.vlc.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zenlavik.cameraviewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class VLCTestMainTest {

	@After
	public void tearDown() {
		System.clearProperty("org.videolan.vlc.unavailable");
	}

	@Test
	public void opensStreamAddressInPlayer() throws Exception {
		VLCTestMain main = Robolectric.setupActivity(VLCTestMain.class);
		((EditText) main.findViewById(R.id.edit_source)).setText("rtsp://127.0.0.1/clip1");
		main.findViewById(R.id.btn_start).performClick();
		// Playback starts on another thread, so this polls every 20 ms for up to 5000 ms. On
		// timeout the loop just ends, and the assertions below report the failure.
		long end = System.currentTimeMillis() + 5000;
		while (!"rtsp://127.0.0.1/clip1".equals(AudioServiceController.getInstance().getCurrentMediaLocation())
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(LibVLC.getExistingInstance().isPlaying());
		assertEquals("rtsp://127.0.0.1/clip1", LibVLC.getExistingInstance().getMrl());
		// Runs the queued main-looper tasks so that the start of the video player has been
		// recorded before the next intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", next.getComponent().getClassName());
	}

	@Test
	public void settingsScreenSwitchesOutputMode() {
		VLCTestMain main = Robolectric.setupActivity(VLCTestMain.class);
		main.findViewById(R.id.btn_setting).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		VLCTestActivity setting = Robolectric.buildActivity(VLCTestActivity.class, next).setup().get();
		// Forces normal mode and restarts LibVLC, so the refused inputs below start from a known
		// mode whatever earlier tests left behind.
		LibVLC.setModeNormal();
		LibVLC.restart();
		// a port that is not a number, or none, is refused: the mode stays and the screen stays open
		((EditText) setting.findViewById(R.id.edit_port)).setText("port");
		setting.findViewById(R.id.btn_play_and_fwd_http).performClick();
		((EditText) setting.findViewById(R.id.edit_port)).setText("");
		setting.findViewById(R.id.btn_play_and_fwd_rtp).performClick();
		// Both refused clicks, "port" with HTTP and "" with RTP, must leave MODE_NORMAL in place.
		assertEquals(LibVLC.MODE_NORMAL, LibVLC.getExistingInstance().getMode());
		assertFalse(setting.isFinishing());

		((EditText) setting.findViewById(R.id.edit_port)).setText("5004");
		((EditText) setting.findViewById(R.id.edit_file)).setText("stream.ts");
		// A numeric port such as 5004 together with a file name is accepted. The mode becomes
		// MODE_FORWARD and the settings screen finishes.
		setting.findViewById(R.id.btn_play_and_fwd_rtp).performClick();
		assertEquals(LibVLC.MODE_FORWARD, LibVLC.getExistingInstance().getMode());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void libVlcFailureShowsCompatError() {
		System.setProperty("org.videolan.vlc.unavailable", "true");
		VLCTestMain main = Robolectric.setupActivity(VLCTestMain.class);
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		CompatErrorActivity err = Robolectric.buildActivity(CompatErrorActivity.class, next).setup().get();
		// Expects the error screen's first content child to be the TextView that carries the
		// failure message.
		android.widget.TextView tv = (android.widget.TextView) ((android.view.ViewGroup) err
				.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(tv.getText().toString().contains("LibVLC failed to initialize"));
	}
}
