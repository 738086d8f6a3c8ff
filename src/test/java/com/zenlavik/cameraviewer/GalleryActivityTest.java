package com.zenlavik.cameraviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.standin.CameraStandIn;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.videolan.vlc.gui.video.MediaPlayerActivity;

/**
 * The gallery against the camera stand-in. The card holds, in its media folder, 16 photos and 11
 * clips (c01 with a small video), two sub-folders (100MEDIA with one clip, 101MEDIA empty) that
 * are older than every file, and two event and one emergency clip.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	/**
	 * Temporary folder used as the camera card; tests also check files on it directly.
	 */
	private File card;
	private CameraStandIn camera;
	/**
	 * Base modification time in milliseconds; files are dated in whole minutes after it, so
	 * date(i) can rebuild their listed dates.
	 */
	private static final long T = 1700000000000L;
	/**
	 * Set by open; tearDown skips releasing the adapters while it is null.
	 */
	private GalleryActivity gallery;

	@Before
	public void setUp() throws Exception {
		card = Files.createTempDirectory("card").toFile();
		File dcim = new File(card, "DCIM");
		// d01 is written before its folder's time is set, because adding a file changes the
		// folder's modification time; mkdir then fixes 100MEDIA at T.
		clip(new File(dcim, "100MEDIA/d01.mp4"), T, 30);
		mkdir(new File(dcim, "100MEDIA"), T);
		// 101MEDIA stays empty and is dated one minute before T.
		mkdir(new File(dcim, "101MEDIA"), T - 60000);
		for (int i = 1; i <= 16; i++)
			jpeg(new File(dcim, String.format("p%02d.jpg", i)), T + i * 60000);
		for (int i = 1; i <= 11; i++)
			clip(new File(dcim, String.format("c%02d.mp4", i)), T + i * 60000, 60 + i);
		// c01's small video, dated and timed like c01 itself.
		clip(new File(dcim, "c01_thm.mp4"), T + 60000, 61);
		jpeg(new File(dcim, "c11.thm"), T);
		clip(new File(card, "EVENT/e01.mp4"), T + 60000, 20);
		clip(new File(card, "EVENT/e02.mp4"), T + 120000, 20);
		clip(new File(card, "EMERGENCY/m01.mp4"), T + 180000, 20);
		camera = new CameraStandIn(card).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		// Free space comes from the statistics registered for external storage. With Robolectric's
		// 4096-byte blocks, 1 << 20 blocks is 4 GiB, and the 25600 used elsewhere is 25600 × 4096
		// = 104857600 bytes, the 100 MB noted there.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// Connector only hosts the session; the gallery needs the app's JSON protocol already
		// connected to the camera.
		Connector c = Robolectric.setupActivity(Connector.class);
		Future<?> connected = c.getCameraApplication().getJsonProtocol().connect(c, c, false, 0);
		// Waiting on the future keeps every test from opening the gallery before the session is
		// up.
		waitFor(connected::isDone);
	}

	@After
	public void tearDown() {
		// the adapters are the protocol's (one per process): this screen lets go of them
		if (gallery != null)
			for (int id : new int[] {R.id.video_listView, R.id.gallery, R.id.event_listView})
				((AbsListView) gallery.findViewById(id)).setAdapter(null);
		camera.stop();
	}

	@Test
	public void tabsListTheCameraFilesWithThumbnailsPageByPage() {
		open();
		// newest first, 10 clips a page; the two (older) folders come with the second page
		assertEquals("Videos", title());
		// The row text is name, date, duration from the mvhd header (71000 at timescale 1000 gives
		// 01:11) and size from tkhd.
		assertEquals("c11.mp4 | " + date(11) + " | 01:11 | 1920x1080", texts(row(videos, 0), new StringBuilder()).toString());
		// Thumbnails arrive asynchronously; the image view holds no BitmapDrawable until one does.
		waitFor(() -> image(row(videos, 0), R.id.item_image) != null);
		// Scrolling to the last row of the first page loads the next one: 11 clips plus 2 folders
		// gives 13.
		row(videos, 9);
		waitFor(() -> videos.getAdapter().getCount() == 13);
		// Position 10 is c01, the oldest clip, so the first folder follows at 11.
		assertEquals("100MEDIA/", name(videos, 11));

		click(R.id.btn_camera);
		assertEquals("Photos", title());
		GridView photos = (GridView) gallery.findViewById(R.id.gallery);
		assertEquals(View.VISIBLE, photos.getVisibility());
		assertEquals(View.GONE, videos.getVisibility());
		// The first page of photos holds 15; scrolling to its end loads the rest, for 18.
		assertEquals(15, photos.getAdapter().getCount());
		waitFor(() -> image(row(photos, 0), R.id.gallery_image) != null);
		row(photos, 14);
		waitFor(() -> photos.getAdapter().getCount() == 18);

		click(R.id.btn_lock);
		assertEquals("Events", title());
		ListView events = (ListView) gallery.findViewById(R.id.event_listView);
		assertEquals(3, events.getAdapter().getCount());
		// Events are newest first, so m01, a minute after e02, leads, and only its emergency mark
		// shows.
		assertEquals("m01.mp4 | " + date(3) + " | 00:20 | 1920x1080", texts(row(events, 0), new StringBuilder()).toString());
		assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.event_emergency).getVisibility());
		assertEquals(View.GONE, row(events, 0).findViewById(R.id.event_event).getVisibility());
		assertEquals(View.VISIBLE, row(events, 1).findViewById(R.id.event_event).getVisibility());
	}

	@Test
	public void aFolderOpensBackLeavesItAndAnEmptyListSaysSo() {
		open();
		row(videos, 9);
		waitFor(() -> videos.getAdapter().getCount() == 13);
		// Position 11 is 100MEDIA/, which holds only d01.
		tap(videos, 11);
		waitFor(() -> videos.getAdapter().getCount() == 1 && "d01.mp4".equals(name(videos, 0)));
		assertEquals("Videos (100MEDIA/)", title());
		// Inside a folder the switch to the photo tab is hidden.
		assertEquals(View.GONE, gallery.findViewById(R.id.btn_camera).getVisibility());
		// Back leaves the folder and reloads the top level's first page of 10.
		gallery.onBackPressed();
		waitFor(() -> videos.getAdapter().getCount() == 10);
		assertEquals("Videos", title());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.btn_camera).getVisibility());

		row(videos, 9);
		waitFor(() -> videos.getAdapter().getCount() == 13);
		// Position 12 is the empty 101MEDIA/; opening it empties the list and shows the message.
		tap(videos, 12);
		waitFor(() -> "No files".equals(dialogText()));
		assertEquals(0, videos.getAdapter().getCount());
		gallery.onBackPressed();
		waitFor(() -> videos.getAdapter().getCount() == 10);
	}

	@Test
	public void longPressAndSelectAllSelectAndTheTitleCountsThem() {
		open();
		longPress(videos, 0);
		// The count is out of the 10 rows loaded, not out of all 11 clips.
		assertEquals("1/10 videos selected", title());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gal_download).getVisibility());
		// Select-all hides after the long press and shows again once the selection ends.
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.gal_all).getVisibility());
		tap(videos, 0); // deselecting the last one leaves the selection
		assertEquals("Videos", title());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gal_all).getVisibility());

		click(R.id.gal_all);
		assertEquals("10/10 videos selected", title());
		tap(videos, 3);
		assertEquals("9/10 videos selected", title());
		click(R.id.btn_camera); // a selection spans the tabs
		longPress((GridView) gallery.findViewById(R.id.gallery), 0);
		assertEquals("9/10 videos 1/15 photos selected", title());
		// Back clears the selection in both tabs and stays on the photo tab.
		gallery.onBackPressed();
		assertEquals("Photos", title());

		click(R.id.btn_video);
		row(videos, 9);
		waitFor(() -> videos.getAdapter().getCount() == 13);
		longPress(videos, 11); // a folder is not selected
		assertEquals("Videos", title());
	}

	@Test
	public void deleteRemovesTheSelectedFilesFromCameraAndList() {
		open();
		longPress(videos, 0);
		longPress(videos, 1);
		// With a selection, this button asks to delete it.
		click(R.id.gal_mutisel);
		assertEquals("Delete 2 selected file(s) from the camera?", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		// The two newest clips are gone from the card, so c09 now heads the list and the selection
		// has ended.
		waitFor(() -> "c09.mp4".equals(name(videos, 0)));
		assertFalse(new File(card, "DCIM/c11.mp4").exists());
		assertFalse(new File(card, "DCIM/c10.mp4").exists());
		assertTrue(new File(card, "DCIM/c09.mp4").exists());
		assertEquals("Videos", title());
	}

	@Test
	public void downloadPutsTheSelectedFilesInDcimWithAProgressBar() {
		open();
		longPress(videos, 0);
		longPress(videos, 1);
		click(R.id.gal_mutisel);
		ShadowDialog.getLatestDialog().cancel(); // the delete question left with back
		click(R.id.gal_download);
		// The two clips are only a few hundred bytes each, so the estimate is 0 minutes.
		assertEquals("Download 2 file(s)? This takes about 0 minute(s).", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		// Confirming swaps the question for a progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File dcim = gallery.getCameraApplication().getDcimDir();
		waitFor(() -> ("2 file(s) downloaded to " + dcim).equals(dialogText()));
		assertEquals(new File(card, "DCIM/c11.mp4").length(), new File(dcim, "c11.mp4").length());
		assertEquals(new File(card, "DCIM/c10.mp4").length(), new File(dcim, "c10.mp4").length());
		// Downloads go to a CarDV folder under DCIM, and the card keeps its copies.
		assertEquals("DCIM/CarDV", dcim.getParentFile().getName() + "/" + dcim.getName());
		assertTrue(new File(card, "DCIM/c11.mp4").exists());
	}

	@Test
	public void downloadIsRefusedWithoutSpaceAndCanBeCancelled() {
		open();
		// 100 MB free is refused even for a clip of a few hundred bytes, so the space check asks
		// for more than the selected bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600); // 100 MB
		longPress(videos, 0);
		click(R.id.gal_download);
		assertEquals("Not enough free space on the phone", dialogText());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// c11 stays selected from before, so two files are queued.
		longPress(videos, 1);
		click(R.id.gal_download);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		bar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling must close the bar and bring the protocol's cancel marker back to 0.
		waitFor(() -> !bar.isShowing() && gallery.json.getCancelDownload() == 0);
		File dcim = gallery.getCameraApplication().getDcimDir();
		// The two clips must not both have arrived after the cancel.
		assertFalse(new File(dcim, "c11.mp4").exists() && new File(dcim, "c10.mp4").exists());
		click(R.id.gal_download); // once cancelled, a download can start again
		assertEquals("Download 2 file(s)? This takes about 0 minute(s).", dialogText());
	}

	@Test
	public void shareDownloadsTheSelectedFilesThenOffersThem() {
		open();
		longPress(videos, 0);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600); // 100 MB
		click(R.id.gal_share); // an earlier message made the info dialog
		assertEquals("Not enough free space on the phone", dialogText());
		// dialog_ok closes the refusal.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		click(R.id.gal_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		File got = new File(gallery.getCameraApplication().getDcimDir(), "c11.mp4");
		// Share first downloads the file into the same folder as a download.
		waitFor(() -> ("1 file(s) downloaded to " + got.getParent()).equals(dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("[file://" + got + "]", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void rowIconsDownloadAndPlayTheSmallAndBigClip() {
		open();
		// c01 has a small video: its download is refused without space; it plays from the camera
		row(videos, 9);
		waitFor(() -> videos.getAdapter().getCount() == 13);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
		row(videos, 10).findViewById(R.id.item_download_small).performClick();
		// Item 0 of the row's choice downloads and item 1 plays.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "Not enough free space on the phone".equals(dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		row(videos, 10).findViewById(R.id.item_download_small).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		// Playing streams the card file over RTSP from the camera address, with DCIM under
		// /tmp/fuse_d on the camera.
		assertEquals("rtsp://127.0.0.1/tmp/fuse_d/DCIM/c01_thm.mp4", play.getStringExtra("itemLocation"));
		row(videos, 10).findViewById(R.id.item_download_small).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File small = new File(gallery.getCameraApplication().getDcimDir(), "c01_thm.mp4");
		waitFor(() -> ("1 file(s) downloaded to " + small.getParent()).equals(dialogText()));
		assertEquals(new File(card, "DCIM/c01_thm.mp4").length(), small.length());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

		// c10: big download, then its downloaded icon opens the file in an outside viewer
		row(videos, 1).findViewById(R.id.item_download_big).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File big = new File(gallery.getCameraApplication().getDcimDir(), "c10.mp4");
		waitFor(() -> ("1 file(s) downloaded to " + big.getParent()).equals(dialogText()));
		assertEquals(new File(card, "DCIM/c10.mp4").length(), big.length());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		// Once the file is downloaded, the row's other icon opens the local copy.
		row(videos, 1).findViewById(R.id.item_downloaded_big).performClick();
		Intent view = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + big, view.getDataString());
		assertEquals("video/mp4", view.getType());
	}

	@Test
	public void aRowDownloadRefusedForSpaceLeavesTheGalleryFreeToDownloadAndReopen() {
		open();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
		row(videos, 0).findViewById(R.id.item_download_big).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "Not enough free space on the phone".equals(dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		screen.pause().stop().restart().resume(); // Home, then back
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// The refusal before the restart must not leave the gallery unable to start this download.
		row(videos, 0).findViewById(R.id.item_download_big).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File big = new File(gallery.getCameraApplication().getDcimDir(), "c11.mp4");
		waitFor(() -> ("1 file(s) downloaded to " + big.getParent()).equals(dialogText()));
		assertEquals(new File(card, "DCIM/c11.mp4").length(), big.length());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
		row(videos, 1).findViewById(R.id.item_download_big).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		screen.pause().stop().destroy(); // left with back while the message shows
		// A fresh gallery must still load its first page after that teardown.
		open();
	}

	@Test
	public void aPhotoFetchRefusedForSpaceLeavesNoBytesForTheNextTransfer() throws Exception {
		open();
		click(R.id.btn_camera);
		GridView photos = (GridView) gallery.findViewById(R.id.gallery);
		waitFor(() -> image(row(photos, 0), R.id.gallery_image) != null);
		// Tapping a photo only produces the full-view intent; the activity is then built by hand
		// with it.
		photos.performItemClick(row(photos, 0), 0, 0);
		Intent i = shadowOf(gallery).getNextStartedActivity();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600); // 100 MB
		// With 100 MB free the full-size fetch is refused.
		Robolectric.buildActivity(com.zenlavik.camera.ImageViewActivity.class, i).setup();
		waitFor(() -> "Fetching the photo failed".equals(dialogText()));

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		click(R.id.btn_video);
		longPress(videos, 0);
		click(R.id.gal_download);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		File dcim = gallery.getCameraApplication().getDcimDir();
		waitFor(() -> ("1 file(s) downloaded to " + dcim).equals(dialogText()));
		// Comparing all bytes, not just lengths, shows the clip arrived with nothing from the
		// refused photo in it.
		assertArrayEquals(Files.readAllBytes(new File(card, "DCIM/c11.mp4").toPath()),
				Files.readAllBytes(new File(dcim, "c11.mp4").toPath()));
	}

	@Test
	public void tappingAPhotoOpensItFullSize() {
		open();
		click(R.id.btn_camera);
		GridView photos = (GridView) gallery.findViewById(R.id.gallery);
		photos.performItemClick(row(photos, 0), 0, 0);
		Intent i = shadowOf(gallery).getNextStartedActivity();
		// Newest first, so position 0 is p16, passed as its path on the camera.
		assertEquals("/tmp/fuse_d/DCIM/p16.jpg", i.getStringExtra("com.zenlavik.ctrl.image"));
		assertEquals(com.zenlavik.camera.ImageViewActivity.class.getName(), i.getComponent().getClassName());
		ImageViewActivity full = Robolectric.buildActivity(com.zenlavik.camera.ImageViewActivity.class, i).setup().get();
		waitFor(() -> image(full.findViewById(android.R.id.content), R.id.full_image) != null);
		assertEquals("p16.jpg", texts(full.findViewById(R.id.actionbar), new StringBuilder()).toString());
		// The decoded bitmap keeps the 64-pixel width that jpeg writes.
		assertEquals(64, image(full.findViewById(android.R.id.content), R.id.full_image).getWidth());
	}

	@Test
	public void cameraEventsShowAsTheGalleryShowsThem() throws Exception {
		open();
		// The camera's notifications are sent from a separate thread, not the main one.
		Thread camera = new Thread(() -> {
			gallery.cardInfo(14082, 0);
			gallery.fileDeleted("/tmp/fuse_d/DCIM/c11.mp4");
		});
		camera.start();
		camera.join();
		waitFor(() -> "c10.mp4".equals(name(videos, 0)));
		// cardInfo with these arguments shows the card-removed message.
		assertEquals(gallery.getString(R.string.dialog_card_removed), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// A Wi-Fi disconnect broadcast ends in the timeout message.
		gallery.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
		waitFor(() -> gallery.getString(R.string.dialog_timeout).equals(dialogText()));
	}

	@Test
	public void photosSharingASecondAreSortedNewestFirst() throws Exception {
		// i % 3 gives T, T + 1 s or T + 2 s (s01 gets T + 1000, s03 gets T), so all fifty are
		// older than p16 at T + 16 minutes, which must still come first.
		for (int i = 1; i <= 50; i++) // their times take three seconds in turn
			jpeg(new File(card, String.format("DCIM/s%02d.jpg", i)), T + (i % 3) * 1000);
		open();
		click(R.id.btn_camera);
		assertEquals("p16.jpg", name((GridView) gallery.findViewById(R.id.gallery), 0));
	}

	@Test
	public void aRowMadeOrReusedPastTheListEndShowsTheItemItIsGivenNext() {
		open();
		// Event rows load separately, so the test waits for all three before using their adapter.
		waitFor(() -> gallery.json.getEventAdapter().getCount() == 3);
		// the list may have shrunk when a row is asked for past its end
		for (BaseAdapter a : new BaseAdapter[] {gallery.json.getVideoAdapter(), gallery.json.getEventAdapter()}) {
			// A row made for one past the end is then reused for a real position and must show
			// that item's name.
			View row = a.getView(a.getCount(), null, videos);
			assertTrue(texts(a.getView(0, row, videos), new StringBuilder()).toString()
					.startsWith(((JsonProtocol.ImageRef) a.getItem(0)).getFileName()));
			a.getView(a.getCount(), row, videos);
			assertTrue(texts(a.getView(1, row, videos), new StringBuilder()).toString()
					.startsWith(((JsonProtocol.ImageRef) a.getItem(1)).getFileName()));
		}
		BaseAdapter photos = gallery.json.getImageAdapter();
		// A photo cell made past the end and then reused for position 0 still gets its thumbnail.
		View cell = photos.getView(0, photos.getView(photos.getCount(), null, videos), videos);
		waitFor(() -> image(cell, R.id.gallery_image) != null);
	}

	@Test
	public void aRowDownloadChosenAfterTheCameraDroppedAFileFetchesTheRowsFile() throws Exception {
		open();
		// Opens the row's download choice for c10, at position 1.
		row(videos, 1).findViewById(R.id.item_download_big).performClick(); // c10
		Thread camera = new Thread(() -> gallery.fileDeleted("/tmp/fuse_d/DCIM/c11.mp4"));
		camera.start();
		camera.join();
		waitFor(() -> "c10.mp4".equals(name(videos, 0)));
		// The camera dropped c11 while the choice was open, so position 1 now holds c09; the
		// choice must still fetch c10.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File dcim = gallery.getCameraApplication().getDcimDir();
		waitFor(() -> ("1 file(s) downloaded to " + dcim).equals(dialogText()));
		assertTrue(new File(dcim, "c10.mp4").exists());
		assertFalse(new File(dcim, "c09.mp4").exists());
	}

	@Test
	public void aFailedCameraCallIsReportedAndAnEntryGoneIsNotUpdated() {
		open();
		gallery.onFailed(1, 2, null); // a folder walk
		gallery.onFailed(1, 0, null); // the connection
		// A failed camera call ends with the failure message shown.
		assertEquals(gallery.getString(R.string.dialog_failed), dialogText());
		JsonProtocol.ImageRef gone = new JsonProtocol.ImageRef();
		// An entry found in no adapter must be ignored without an exception.
		gallery.json.getImageAdapter().update(gone);
		gallery.json.getVideoAdapter().update(gone);
		gallery.json.getEventAdapter().update(gone);
	}

	@Test
	public void theLocalVideoGridListsThePhonesVideos() {
		open();
		// Registered under the media authority so the adapter's media queries reach it.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // one photo, two clips
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id"});
				c.addRow(new Object[] {1});
				if (uri.getPathSegments().contains("video"))
					c.addRow(new Object[] {2});
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		// Two rows come back only for a URI with a video segment, so a count of 2 shows the
		// adapter queries videos.
		assertEquals(2, new LocalVideoAdapter(gallery, 64).getCount());
	}

	private ListView videos;
	/**
	 * Kept so a test can drive the gallery's lifecycle, as with Home and back.
	 */
	private ActivityController<? extends GalleryActivity> screen;

	private void open() {
		// The activity built is the com.zenlavik.camera subclass of GalleryActivity; open then
		// waits for the first page of 10 clips.
		screen = Robolectric.buildActivity(com.zenlavik.camera.GalleryActivity.class).setup();
		gallery = screen.get();
		videos = (ListView) gallery.findViewById(R.id.video_listView);
		waitFor(() -> videos.getAdapter().getCount() == 10);
	}

	/** The shown row (cell) at position, scrolled to. */
	private static View row(AbsListView list, int position) {
		// The child index is the position minus the first visible one: position 9 with 3 first
		// visible is child 6.
		list.setSelection(position);
		waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String name(AbsListView list, int position) {
		Object ir = list.getAdapter().getItem(position);
		// null when the adapter has no item there.
		return ir == null ? null : ((JsonProtocol.ImageRef) ir).getFileName();
	}

	private static void tap(AbsListView list, int position) {
		// An item click needs a laid-out row, so the list is scrolled first; waitFor(() -> true)
		// just runs the main looper once.
		list.performItemClick(row(list, position), position, position);
		waitFor(() -> true);
	}

	private static void longPress(AbsListView list, int position) {
		// Calls the long-click listener directly instead of simulating a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		waitFor(() -> true);
	}

	private void click(int id) {
		gallery.findViewById(id).performClick();
		waitFor(() -> true);
	}

	private static Bitmap image(View row, int id) {
		Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
		// null while the view shows anything but a bitmap, such as before the thumbnail arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// null when no dialog was shown, the latest one is closed, or it has no dialog_msg view,
		// as with a list choice.
		TextView msg = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_msg);
		return msg == null ? null : msg.getText().toString();
	}

	/** The listing date of the file made i minutes after the card's start time. */
	private static String date(int i) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T + i * 60000L));
	}

	private String title() {
		return texts(gallery.findViewById(R.id.actionbar), new StringBuilder()).toString();
	}

	/**
	 * Walks depth first over visible views only, so a hidden group hides all its children; each
	 * non-empty TextView adds its text, with " | " between pieces.
	 */
	static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * Polls for up to 20 s and fails with "timed out" past the deadline. Each round runs what the
	 * main looper has queued, then sleeps 20 ms so background threads can post more.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs tasks posted just as the condition turned true; with a condition already true, this
		// is the only idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void mkdir(File dir, long time) {
		dir.mkdirs();
		dir.setLastModified(time);
	}

	private static void jpeg(File f, long time) throws Exception {
		f.getParentFile().mkdirs();
		// A black 64x48 JPEG; its width is what the full-view test checks.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		f.setLastModified(time);
	}

	/** An MP4 header (ftyp, moov with mvhd and a 1920x1080 tkhd) of the given length in seconds. */
	private static void clip(File f, long time, int seconds) throws Exception {
		f.getParentFile().mkdirs();
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			// The ftyp box is 16 bytes: a size, the type "ftyp", the brand "isom" and a zero minor
			// version.
			o.writeInt(16);
			o.writeBytes("ftypisom");
			o.writeInt(0);
			// moov is 216 bytes: its own 8-byte header, mvhd at 108, then the trak header at 8 and
			// tkhd at 92.
			o.writeInt(8 + 108 + 8 + 92);
			o.writeBytes("moov");
			o.writeInt(108);
			o.writeBytes("mvhd");
			o.write(new byte[12]);
			// At a timescale of 1000 units per second the duration is in milliseconds, so 71 s
			// becomes 71000.
			o.writeInt(1000);
			o.writeInt(seconds * 1000);
			// The rest of mvhd is zeroed: 8 + 12 + 4 + 4 + 80 = 108.
			o.write(new byte[80]);
			o.writeInt(8 + 92);
			o.writeBytes("trak");
			o.writeInt(92);
			o.writeBytes("tkhd");
			// The tkhd fields before the size are zero: 8 + 76 + 4 + 4 = 92.
			o.write(new byte[76]);
			// Width and height are 16.16 fixed point, hence the shift by 16.
			o.writeInt(1920 << 16);
			o.writeInt(1080 << 16);
		}
		// Set after the stream closes, since writing would update the time again.
		f.setLastModified(time);
	}

	/** Opens the camera session, as the app's start does before the gallery can be reached. */
	public static class Connector extends ExtendedActivity {
		@Override
		protected int getActionbarTitle() {
			return R.string.gallery_video_list_title;
		}

		@Override
		protected int getContentLayout() {
			return R.layout.list_page_load;
		}

		@Override
		public SparseArray<Object> getCapabilities() {
			return null;
		}

		/**
		 * The lifecycle and session hooks do nothing: setUp passes this activity to connect and
		 * only waits on the returned future.
		 */
		@Override
		public void onActivityCreate(Bundle savedInstanceState) {
		}

		@Override
		public void onInitOrientationUI(Configuration newConfig) {
		}

		@Override
		public void onProgressed(int type, int id, int progress) {
		}

		@Override
		public void onSucceeded(int type, int id, Object result) {
		}

		@Override
		public void onFailed(int type, int id, String failure) {
		}
	}
}
