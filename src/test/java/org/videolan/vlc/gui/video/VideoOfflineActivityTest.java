/*
 * Robolectric tests of VideoOfflineActivity's camera controls against a CameraStandIn server that
 * serves a temporary card folder. setUp starts the server, connects the application's JsonProtocol
 * and builds the screen. Each test clicks views and then waits with idleUntil until the result
 * shows in the card's files, in the server's settings or in the screen's views. idleUntil
 * alternates running the main looper with short sleeps. Server state is read from the card folder
 * and, through reflection, from the server's private fields. tearDown stops the protocol's pollers
 * and then the server.
 */
package org.videolan.vlc.gui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera-control screen's jobs, run against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoOfflineActivityTest {
	private CameraStandIn camera;
	/**
	 * The temporary folder served as the camera's card. New media lands in its DCIM/100MEDIA,
	 * which count() reads.
	 */
	private File card;
	private JsonProtocol json;
	private CameraViewerApplication app;
	private ActivityController<VideoOfflineActivity> screen;
	private VideoOfflineActivity act;

	@Before
	public void setUp() throws Exception {
		// the device's decoder: every sound clip plays for 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		card = Files.createTempDirectory("card").toFile();
		// With DCIM holding this one sub-folder, the server writes every new photo and clip into
		// it.
		new File(card, "DCIM/100MEDIA").mkdirs();
		camera = new CameraStandIn(card).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		app = CameraViewerApplication.getInstance();
		json = app.getJsonProtocol();
		// the starter clears an earlier exit and opens the session before this screen
		app.setExiting(false);
		// Waits on the connect result and asserts the session is up, so the screen is built
		// already connected.
		json.connect(null, null, false, 0).get();
		assertTrue(json.isConnected());
		screen = Robolectric.buildActivity(VideoOfflineActivity.class).setup();
		act = screen.get();
	}

	@After
	public void tearDown() {
		// the screen's camera pollers end with the test
		json.stopCheckEvent();
		json.stopUpdateBattery();
		// stop closes both listening sockets and every open control and data connection.
		camera.stop();
	}

	/**
	 * Each round runs all due main-looper tasks, then tests done. If done is false it fails once
	 * 10 s have passed, and otherwise sleeps 20 ms so that background threads and the server can
	 * progress. Because the check follows an idle, idleUntil(() -> true) simply flushes the looper
	 * once.
	 */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private View view(int id) {
		return act.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id the background was created from. Clicks swap whole
	 * backgrounds, so the id identifies the current state.
	 */
	private static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Assumes the most recent dialog is the screen's info dialog, with a R.id.dialog_msg text
	 * view.
	 */
	private String infoText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString();
	}

	private int count(String ext) {
		// listFiles returns null when the folder is missing, for example after a format. count
		// then reports 0.
		File[] fs = new File(card, "DCIM/100MEDIA").listFiles((d, n) -> n.endsWith(ext));
		return fs == null ? 0 : fs.length;
	}

	@Test
	public void takesPhotoInPhotoModeAndSwitchesBack() throws Exception {
		click(R.id.btn_camera);
		assertEquals(R.drawable.btn_camera_selected, bg(view(R.id.btn_camera)));
		assertEquals(R.drawable.btn_shoot, bg(view(R.id.camera_perform)));
		// Flushes the looper after the mode switch, so that the shutter press below starts from a
		// settled photo mode.
		idleUntil(() -> true);
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.stream_capturing), text(R.id.cover_notice));
		assertEquals(R.drawable.camera_start_pressed, bg(view(R.id.camera_perform)));
		// mShutter is read through reflection to see that the shutter sound started. setUp makes
		// every sound 100 ms long.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(act, "mShutter")).isPlaying());
		// a second press while the photo is taken is refused
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.stream_error_capturing), ShadowToast.getTextOfLatestToast());
		// Done once the server has written exactly one .jpg and the screen has hidden its cover.
		idleUntil(() -> count(".jpg") == 1 && view(R.id.player_cover).getVisibility() == View.GONE);
		assertEquals(R.drawable.btn_shoot, bg(view(R.id.camera_perform)));

		// Switching back to recorder mode restores the record-button drawable.
		click(R.id.btn_recorder);
		assertEquals(R.drawable.btn_recorder_selected, bg(view(R.id.btn_recorder)));
		assertEquals(R.drawable.btn_record, bg(view(R.id.camera_perform)));
	}

	@Test
	public void recordsAndStops() throws Exception {
		// The screen starts in recorder mode, so the first press starts a recording with no mode
		// chosen.
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.stream_recording), text(R.id.cover_notice));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(act, "mRecStart")).isPlaying());
		// stopping is refused until the camera has confirmed the start
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.stream_error_capturing_capture), ShadowToast.getTextOfLatestToast());
		// The timer appears only after the camera has confirmed the start.
		idleUntil(() -> view(R.id.recording_time).getVisibility() == View.VISIBLE);
		assertEquals("REC", text(R.id.recording_text));
		String time = text(R.id.recording_time);
		// Two seconds of virtual time must move the timer on. The pattern accepts single-digit
		// seconds only, for example "000:00:02" after "000:00:00", and the string comparison
		// checks that it went forward.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(text(R.id.recording_time).matches("000:00:0\\d") && text(R.id.recording_time).compareTo(time) > 0);
		// Over 400 ms the record button's background changes, so the button animates while
		// recording.
		int frame = bg(view(R.id.camera_perform));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertNotEquals(frame, bg(view(R.id.camera_perform)));

		// The button returns to btn_record at once. The server then writes one .mp4 and the screen
		// hides its timer.
		click(R.id.camera_perform);
		assertEquals(R.drawable.btn_record, bg(view(R.id.camera_perform)));
		idleUntil(() -> count(".mp4") == 1 && view(R.id.recording_time).getVisibility() == View.GONE);
	}

	@Test
	public void captureAndRecordNeedTheCard() throws Exception {
		// With storage reported unavailable, a press shows the card-full dialog.
		app.storageAvailable.set(false);
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.dialog_recording_card_full_canceled), infoText());
		app.storageAvailable.set(true);
		app.cardOut.set(true);
		// the host prepares a managed dialog only when it is created
		act.removeDialog(-3);
		// Camera mode checks the card-removed refusal on the photo path as well.
		click(R.id.btn_camera);
		click(R.id.camera_perform);
		assertEquals(act.getString(R.string.dialog_card_removed), infoText());
		app.cardOut.set(false);
		// Gives any request 300 ms to reach the server before checking that neither refusal wrote
		// a file.
		Thread.sleep(300);
		assertEquals(0, count(".jpg") + count(".mp4"));
	}

	@SuppressWarnings("unchecked")
	private String cameraValue(String key) {
		// Reads the server's private settings map, giving the value the camera now holds for key.
		// An unknown key gives null.
		return ((java.util.Map<String, String>) ReflectionHelpers.getField(camera, "settings")).get(key);
	}

	private View row(String title) {
		ListView list = (ListView) view(R.id.camera_setting_screen);
		// Builds each row view fresh from the adapter and returns the first row whose title
		// matches. The result is null when no row matches, and callers then fail on it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(title))
				return row;
		}
		return null;
	}

	private String sub(View row) {
		TextView sub = (TextView) row.findViewById(android.R.id.summary);
		// A hidden summary gives null, so a row without a value shows as null rather than as stale
		// text.
		return sub.getVisibility() == View.VISIBLE ? sub.getText().toString() : null;
	}

	@Test
	public void resolutionTimelapseAndZoom() throws Exception {
		click(R.id.camera_resolution);
		// Item 1 in recorder mode sets the resolution. The cover shows the setting notice until
		// the camera acknowledges.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(act.getString(R.string.stream_setting), text(R.id.cover_notice));
		idleUntil(() -> view(R.id.player_cover).getVisibility() == View.GONE);
		assertEquals(act.getString(R.string.stream_set_complete), ShadowToast.getTextOfLatestToast());
		// The camera must hold the protocol's size string for index 1, and the screen must show
		// the matching label from getVideoStr.
		assertEquals(json.getVideoSize()[1], cameraValue("video_resolution"));
		assertEquals(json.getVideoStr()[1], text(R.id.camera_resolution_setting));

		click(R.id.camera_timelapse);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Item 2 of the timelapse list must reach the server as "5s".
		idleUntil(() -> "5s".equals(cameraValue("timelapse_video")));
		assertEquals("5s", text(R.id.camera_timelapse_value));

		// In photo mode the same resolution button sets photo_size instead, so the check uses the
		// image lists.
		click(R.id.btn_camera);
		click(R.id.camera_resolution);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idleUntil(() -> json.getImageSize()[2].equals(cameraValue("photo_size")));
		assertEquals(json.getImageStr()[2], text(R.id.camera_resolution_setting));

		SeekBar zoom = (SeekBar) view(R.id.camera_zoom_status);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// one press at a time, as a finger does: each lands on the camera before the next
		for (int step : new int[] { 50, 100, 50 }) {
			// Starting from 0, the steps 50, 100 and 50 zoom in twice and then out once. The
			// SeekBar must move to the step at once. The wait holds each press until the server's
			// zoom field equals the step and ProtocolTask reports its command finished.
			click(step > zoom.getProgress() ? R.id.camera_zoom_in : R.id.camera_zoom_out);
			assertEquals(step, zoom.getProgress());
			idleUntil(() -> (Integer) ReflectionHelpers.getField(camera, "zoom") == step && ProtocolTask.getCmdFinish());
		}
	}

	@Test
	public void photoTimelapseStartsAndStops() throws Exception {
		click(R.id.btn_camera);
		// In photo mode the timelapse button stays hidden until the capture mode is changed.
		assertEquals(View.GONE, view(R.id.camera_timelapse).getVisibility());
		click(R.id.camera_setting);
		row(act.getString(R.string.capture_mode)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil(() -> view(R.id.camera_timelapse).getVisibility() == View.VISIBLE);
		// Back here closes the settings list, and the timelapse button is then clicked on the main
		// controls.
		act.onBackPressed();
		click(R.id.camera_timelapse);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil(() -> "1s".equals(cameraValue("timelapse_photo")));

		click(R.id.camera_perform);
		// With photo timelapse on, the shutter starts a run that the screen labels
		// photo_timelapse. Stopping it must leave one .mp4 on the card.
		idleUntil(() -> act.getString(R.string.photo_timelapse).equals(text(R.id.recording_text)));
		click(R.id.camera_perform);
		assertEquals(R.drawable.btn_record, bg(view(R.id.camera_perform)));
		idleUntil(() -> count(".mp4") == 1 && view(R.id.recording_text).getVisibility() == View.GONE);
		// timelapse off again: the capture mode is kept across screens
		click(R.id.camera_timelapse);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idleUntil(() -> "off".equals(cameraValue("timelapse_photo")));
	}

	@Test
	public void settingsListShowsAndSetsValues() throws Exception {
		// Puts a file on the card so that the format below has something to remove.
		new File(card, "DCIM/100MEDIA/a.jpg").createNewFile();
		click(R.id.camera_setting);
		assertEquals(View.VISIBLE, view(R.id.camera_setting_screen).getVisibility());
		assertEquals(json.getProductName(), sub(row(act.getString(R.string.setting_product_name))));
		assertEquals("1.0", sub(row(act.getString(R.string.setting_app_version))));
		assertEquals(json.getFwVersion(), sub(row(act.getString(R.string.setting_firmware_version))));
		// The format row shows no summary.
		assertNull(sub(row(act.getString(R.string.setting_format))));

		String[] rows = { "setting_video_quality", "setting_video_wdr", "setting_video_stamp", "setting_photo_quality",
				"setting_photo_stamp", "capture_mode", "setting_file_sort" };
		for (String name : rows) {
			// Looks each row title up from its string resource name.
			String title = act.getString(act.getResources().getIdentifier(name, "string", act.getPackageName()));
			row(title).performClick();
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// Takes item 1's text before clicking, then waits until the row's summary shows that
			// same text.
			String chosen = choice.getListView().getAdapter().getItem(1).toString();
			shadowOf(choice).clickOnItem(1);
			idleUntil(() -> chosen.equals(sub(row(title))));
		}
		// Of the seven rows set above, these two are checked against the values the server now
		// holds.
		assertEquals("super fine", cameraValue("video_quality"));
		assertEquals("precise quality cont.", cameraValue("capture_mode"));

		row(act.getString(R.string.setting_format)).performClick();
		// Confirming the format empties the card. The server recreates DCIM but not 100MEDIA, so
		// the sub-folder is gone.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		idleUntil(() -> act.getString(R.string.setting_formatted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(card, "DCIM/100MEDIA").exists());

		row(act.getString(R.string.setting_about)).performClick();
		assertEquals(act.getString(R.string.setting_about_info), infoText());

		// Back while the settings list is showing hides the list and keeps the activity running.
		act.onBackPressed();
		assertEquals(View.GONE, view(R.id.camera_setting_screen).getVisibility());
		assertFalse(act.isFinishing());
	}

	@Test
	public void settingRowsUseTheActivityTheyWereBuiltWith() throws Exception {
		// the rows of the camera's property settings, which this camera does not list
		int[] types = { Setting.POWER, Setting.AWB, Setting.BURST, Setting.DATE_STAMP, Setting.VIDEO_TL_INTERVAL };
		for (int type : types) {
			new Setting(act, act.getResources(), type).onClick(null);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			idleUntil(() -> !progress.isShowing());
		}
	}

	@Test
	public void failedFormatClosesItsProgressAndSaysSo() {
		// Shows a format progress dialog directly, then reports a refused format through onFailed.
		// The dialog must close, and the failure dialog must replace it.
		act.showProgressDialog(R.string.setting_formating, false);
		Dialog progress = ShadowDialog.getLatestDialog();
		// what the protocol reports when the camera refuses the format
		act.onFailed(1, ProtocolTask.ID_FORMAT_SD, "FAILED_CARD_PROTECTED");
		assertFalse(progress.isShowing());
		assertEquals(act.getString(R.string.dialog_failed), infoText());
	}

	@Test
	public void clockStopsWithTheScreen() {
		// After destroy, the text is overwritten and 2 s of virtual time pass. The text staying
		// "gone" shows that nothing still updates the clock.
		screen.pause().stop().destroy();
		((TextView) view(R.id.current_time)).setText("gone");
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals("gone", text(R.id.current_time));
	}

	@Test
	public void galleryAndBackExit() throws Exception {
		click(R.id.camera_gallery);
		Intent gallery = shadowOf(act).getNextStartedActivity();
		// Expects the gallery screen to be the class that VersionManager.getGallery names.
		assertEquals(com.zenlavik.config.VersionManager.getGallery().getName(), gallery.getComponent().getClassName());

		act.onBackPressed();
		// Back shows the exiting notice, and the wait confirms that the session then disconnects.
		assertEquals(act.getString(R.string.stream_exiting),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
		idleUntil(() -> !json.isConnected());
		// as the next start of the app does
		VideoOfflineActivity.exitThread.cancel();
		// exitThread is static, so it would stay set for later tests in this process unless it is
		// cleared.
		VideoOfflineActivity.exitThread = null;
	}

	@Test
	public void cameraEventsShow() throws Exception {
		act.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		// A level of 42 must show as "42%" in yellow.
		idleUntil(() -> "42%".equals(text(R.id.player_overlay_battery)));
		assertEquals(Color.YELLOW, ((TextView) view(R.id.player_overlay_battery)).getCurrentTextColor());

		act.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
		// An RSSI of -60 must select the wifi_2 icon.
		idleUntil(() -> shadowOf(((ImageView) view(R.id.camera_wifi)).getDrawable())
				.getCreatedFromResId() == R.drawable.wifi_2);

		// vfStop must raise the alert with dialog_vfstop, and vfStart must dismiss it.
		act.vfStop("idle");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(act.getString(R.string.dialog_vfstop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		act.vfStart();
		idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// the camera reports a recording it started itself, then its end
		act.updateRecordStatus(true, "record");
		idleUntil(() -> view(R.id.recording_time).getVisibility() == View.VISIBLE);
		act.updateRecordStatus(false, "vf");
		idleUntil(() -> view(R.id.recording_time).getVisibility() == View.GONE);
	}
}
