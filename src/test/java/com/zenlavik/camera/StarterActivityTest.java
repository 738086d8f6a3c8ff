package com.zenlavik.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.standin.CameraStandIn;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.gui.video.VideoOfflineActivity;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

/** The start: the launcher's splash connects to the camera and goes on to the live view. */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {
	/**
	 * A fresh empty folder for each test, used as the camera's card.
	 */
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void connectsToTheCameraAndOpensTheLiveView() throws Exception {
		CameraStandIn camera = new CameraStandIn(card.getRoot()).start();
		try {
			assertEquals(VideoPlayerActivity.class.getName(), startAndWaitForNextScreen());
		} finally {
			// Stopped in finally so that a failed assertion still shuts CameraStandIn down.
			camera.stop();
		}
	}

	@Test
	public void withNoCameraGoesToTheOfflineScreen() throws Exception {
		assertEquals(VideoOfflineActivity.class.getName(), startAndWaitForNextScreen());
	}

	private static String startAndWaitForNextScreen() throws Exception {
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		Robolectric.buildActivity(StarterActivity.class).setup();
		for (int i = 0; i < 400; i++) {
			Thread.sleep(50);
			// idleFor moves the looper clock forward, so delayed posts come due and not just tasks
			// already queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next.getComponent().getClassName();
			}
		}
		return null;
	}
}
