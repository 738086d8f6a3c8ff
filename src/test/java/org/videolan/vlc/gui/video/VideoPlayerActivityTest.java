/*
 * Robolectric tests of VideoPlayerActivity, the live view, against a CameraStandIn server.
 * openLiveView runs StarterActivity until it starts the live view, waits for an RTSP-cache task,
 * builds the player from the starter's intent, and returns once the stream is seen playing. The
 * tests then check the live address and controls, recovery after the stream stops, the output-mode
 * dialog, and a setting change that restarts the stream. setUp stops the shared player service,
 * because it outlives each test.
 */
package org.videolan.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlavik.camera.StarterActivity;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		File card = tmp.newFolder("card");
		new File(card, "DCIM/100MEDIA").mkdirs();
		camera = new CameraStandIn(card).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		// The player service outlives a test in this process: each test starts with nothing playing.
		AudioServiceController.getInstance().stop();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Lets the app's threads and its main looper run together until cond holds. */
	static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// Up to 200 rounds, each sleeping 50 ms of real time and then advancing the main looper 50
		// ms, so it waits about 10 s before failing. Other threads progress during the sleep, and
		// their posted work runs during the idle. It is static so that MediaPlayerActivityTest can
		// use it.
		for (int i = 0; i < 200; i++) {
			if (cond.getAsBoolean())
				return;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		fail("timed out");
	}

	/** The user starts the app: the starter connects to the camera and the live view opens. */
	private VideoPlayerActivity openLiveView() throws InterruptedException {
		ActivityController<StarterActivity> starter = Robolectric.buildActivity(StarterActivity.class).setup();
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled once the intent is
		// non-null.
		waitUntil(() -> (next[0] = shadowOf(starter.get()).getNextStartedActivity()) != null);
		assertEquals(VideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
		// As on a device, the starter has its RTSP result before the live view pauses it.
		AtomicBoolean done = new AtomicBoolean();
		// A task submitted through the application's queue, with the starter as its context. Its
		// onRun only sets the flag that the next wait polls.
		CameraViewerApplication.getInstance().submitTask(new ProtocolTask<Object>(starter.get(), starter.get(),
				ProtocolTask.ID_RTSP_CACHE, false) {
			@Override
			public void onRun() {
				done.set(true);
			}
		});
		waitUntil(done::get);
		// Runs whatever results the task threads posted to the main looper before the player is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, next[0]).setup().get();
		// The starter is paused and stopped only after the player has been set up.
		starter.pause().stop();
		// The screen has seen the stream play once it hides its no-live-stream notice.
		waitUntil(() -> player.findViewById(R.id.no_live_stream).getVisibility() == View.GONE);
		return player;
	}

	@Test
	public void startOpensLiveViewWithCameraControls() throws Exception {
		VideoPlayerActivity player = openLiveView();
		assertTrue(LibVLC.getExistingInstance().isPlaying());
		assertEquals("rtsp://" + CameraViewerApplication.getDeviceIP() + "/live", LibVLC.getExistingInstance().getMrl());
		assertTrue(player.findViewById(R.id.camera_perform).isShown());
		assertTrue(player.findViewById(R.id.camera_gallery).isShown());
		assertFalse(player.isFinishing());
	}

	@Test
	public void streamLossShowsDialogAndReconnectRestartsIt() throws Exception {
		VideoPlayerActivity player = openLiveView();
		// Stopping LibVLC directly must set streamFailed and show the loss dialog. Its OK button
		// must close the dialog, restart playback and clear the flag.
		LibVLC.getExistingInstance().stop();
		waitUntil(() -> player.streamFailed.get());
		Dialog lost = ShadowDialog.getLatestDialog();
		assertTrue(lost.isShowing());
		lost.findViewById(R.id.dialog_ok).performClick();
		assertFalse(lost.isShowing());
		waitUntil(() -> LibVLC.getExistingInstance().isPlaying());
		assertFalse(player.streamFailed.get());
	}

	@Test
	public void advancedFunctionDialogSwitchesOutputMode() throws Exception {
		VideoPlayerActivity player = openLiveView();
		player.findViewById(R.id.camera_adv_func).performClick();
		Dialog adv = ShadowDialog.getLatestDialog();
		assertTrue(adv.isShowing());
		((EditText) adv.findViewById(R.id.edit_port)).setText("8080");
		adv.findViewById(R.id.btn_play_and_fwd_http).performClick();
		assertFalse(adv.isShowing());
		assertEquals(LibVLC.MODE_FORWARD, LibVLC.getExistingInstance().getMode());
		assertTrue(LibVLC.getExistingInstance().isPlaying());
	}

	@Test
	public void liveViewSettingRestartsStreamWithoutLossDialog() throws Exception {
		VideoPlayerActivity player = openLiveView();
		ListView list = (ListView) player.findViewById(R.id.camera_setting_screen);
		Setting wdr = null;
		// Finds the VIDEO_WDR row in the list adapter. If it is absent, wdr stays null and the
		// click below throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Setting) list.getAdapter().getItem(i)).getType() == Setting.VIDEO_WDR)
				wdr = (Setting) list.getAdapter().getItem(i);
		wdr.onClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The change stops the stream at once. Waiting for WDR 1 and renewed playback, and then 2
		// s more, checks that this intended stop never sets streamFailed.
		assertFalse(LibVLC.getExistingInstance().isPlaying());
		JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
		waitUntil(() -> json.getVideoWDR() == 1 && LibVLC.getExistingInstance().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(player.streamFailed.get());
	}
}
