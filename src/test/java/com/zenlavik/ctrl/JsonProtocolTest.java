package com.zenlavik.ctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera protocol rules the camera jobs rest on, run against the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonProtocolTest {

	/** A bare camera screen: it only hosts the protocol's tasks and records their results. */
	public static class Host extends ExtendedActivity {
		final List<String> results = new ArrayList<String>();

		@Override
		protected int getActionbarTitle() {
			return 0;
		}

		@Override
		protected int getContentLayout() {
			return 0;
		}

		@Override
		public void onInitUI() {
		}

		@Override
		public void onInitOrientationUI(Configuration newConfig) {
		}

		public void onProgressed(int taskType, int progress, int total) {
		}

		public synchronized void onSucceeded(int taskType, int id, Object result) {
			results.add("ok " + id + (result instanceof Integer || result instanceof Boolean ? " " + result : ""));
		}

		public synchronized void onFailed(int taskType, int id, String errMsg) {
			results.add("failed " + id + " " + errMsg);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;
	private File card;
	private Host act;
	private JsonProtocol json;

	@Before
	public void setUp() throws Exception {
		card = tmp.newFolder("card");
		write(card, "DCIM/100MEDIA/clip1.mp4", 3000);
		write(card, "DCIM/100MEDIA/clip1_thm.mp4", 700);
		write(card, "DCIM/100MEDIA/photo1.jpg", 1500);
		write(card, "DCIM/100MEDIA/Photo2.JPG", 2600);
		write(card, "EVENT/ev1.mp4", 1200);
		write(card, "EMERGENCY/em1.mp4", 900);
		camera = new CameraStandIn(card).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		act = Robolectric.buildActivity(Host.class).create().get();
		json = CameraViewerApplication.getInstance().getJsonProtocol();
		json.connect(act, null, false, 0).get();
		assertTrue(json.isConnected());
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Writes a file of the given size under the card folder, making its folders. */
	static void write(File card, String path, int size) throws IOException {
		File f = new File(card, path);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + path.length());
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
	}

	/** Runs the UI thread until the tasks have reported n results. */
	private void awaitResults(int n) throws InterruptedException {
		for (int i = 0; i < 200 && act.results.size() < n; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String date(File f) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
	}

	@Test
	public void repliesCountOnlyWhenTheirMsgIdMatches() {
		assertEquals(0, json.getCamReturn("{\"rval\":0,\"msg_id\":1,\"param\":\"fine\"}", 1));
		assertEquals(-14, json.getCamReturn("{\"rval\":-14,\"msg_id\":1}", 1));
		assertEquals(-1, json.getCamReturn("{\"rval\":0,\"msg_id\":3}", 1));
		assertEquals(7, json.getCamReturn("{\"msg_id\":7,\"type\":\"vf_start\"}", 1));
		assertEquals(-1, json.getCamReturn("{\"msg_id\":1}", 1));
		assertEquals(-1, json.getCamReturn(null, 1));
		// against the camera: a refusal comes back as the camera's rval, a success as its value
		assertEquals(0, json.changDir("/tmp/fuse_d/EVENT/"));
		assertEquals(-26, json.changDir("/tmp/fuse_d/NONE/"));
		assertEquals(-26, json.startGetFile("/tmp/fuse_d/EVENT/none.mp4", 0, 0));
		assertArrayEquals(new String[] { "{\"ev1.mp4\":\"1200 bytes|" + date(new File(card, "EVENT/ev1.mp4")) + "\"}" },
				json.getFileList());
	}

	@Test
	public void listingFillsTheVideoPhotoAndEventLists() throws Exception {
		json.traverseFolders(act, null, false, false, true, false, null).future.get();
		List<JsonProtocol.ImageRef> videos = json.getVideoList();
		assertEquals(1, videos.size());
		JsonProtocol.ImageRef clip = videos.get(0);
		assertEquals("clip1.mp4", clip.name);
		assertEquals("/tmp/fuse_d/DCIM/100MEDIA/", clip.folder);
		assertEquals(3000, clip.fileSize);
		assertTrue(clip.hasSmallVideo);
		assertEquals("clip1_thm.mp4", clip.smallVideoName);
		assertEquals(date(new File(card, "DCIM/100MEDIA/clip1.mp4")), clip.date);
		List<String> photos = new ArrayList<String>();
		for (JsonProtocol.ImageRef ir : json.getPhotoList())
			photos.add(ir.name + " " + ir.type + " " + ir.fileSize);
		assertEquals("[photo1.jpg 1 1500, photo2.jpg 1 2600]", photos.toString());
		List<String> events = new ArrayList<String>();
		for (JsonProtocol.ImageRef ir : json.getEventList())
			events.add(ir.folder + ir.name + " " + ir.eventType);
		assertEquals("[/tmp/fuse_d/EVENT/ev1.mp4 1, /tmp/fuse_d/EMERGENCY/em1.mp4 2]", events.toString());
	}

	@Test
	public void transfersEndWithTheirCompletionEventsAndDeleteRemovesFromCard() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		json.traverseFolders(act, null, false, false, true, false, null).future.get();
		shadowOf(Looper.getMainLooper()).idle();
		act.results.clear();
		// download: bytes on 8787, then get_file_complete on the control socket ends it
		JsonProtocol.ImageRef clip = json.getVideoList().get(0);
		File part = new File(tmp.getRoot(), "clip1.part");
		json.retrieveFile(act, null, act, clip, part, false, true, false, 60000).get(30, TimeUnit.SECONDS);
		assertTrue(clip.isDownloaded);
		assertArrayEquals(Files.readAllBytes(new File(card, "DCIM/100MEDIA/clip1.mp4").toPath()),
				Files.readAllBytes(CameraViewerApplication.getDcimSourceFile(clip, false).toPath()));
		// upload: put_file_complete with the byte count ends it (result 0)
		File conf = new File(tmp.getRoot(), "wifi.conf");
		Files.write(conf.toPath(), "WIFI_MODE=sta\nESSID=home\nPASSWORD=secret12\n".getBytes());
		json.uploadFile(act, null, act, conf, false, 60000);
		// tasks run one at a time, so these follow the upload; neither event is left to be read as their reply
		json.deleteFiles(act, null, new JsonProtocol.ImageRef[] { clip }, false).get();
		assertArrayEquals(Files.readAllBytes(conf.toPath()), Files.readAllBytes(new File(card, "misc/wifi.conf").toPath()));
		assertFalse(new File(card, "DCIM/100MEDIA/clip1.mp4").exists());
		assertFalse(new File(card, "DCIM/100MEDIA/clip1_thm.mp4").exists());
		// the result of the last file decides: the second delete finds nothing and fails
		json.deleteFiles(act, null, new JsonProtocol.ImageRef[] { clip }, false).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ok 3, ok 8 0, ok 7, failed 7 null]", act.results.toString());
	}

	@Test
	public void settingsAreReadAndTrackedAsTheCameraHoldsThem() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		act.results.clear();
		// the stream type is asked under the name the set commands use
		assertEquals("rtsp", json.getStreamType());
		// a value set is tracked; one that is no number by the position passed with it
		AtomicInteger tracked = new AtomicInteger(-1);
		json.setConfigValue(act, act, "video_WDR", "on", tracked, 2, false);
		awaitResults(1);
		assertEquals(2, tracked.get());
		// each photo size keeps its own label, also where a shorter size ends its name
		String[] sizes = { "12M", "7.2M", "1.2M", "12.2M", "0.3M", "10.3M", "1.3M", "2.3M", "1.8M", "13.7M", "4.5M",
				"2M", "3M", "8M", "7M", "5M" };
		for (String size : sizes) {
			ReflectionHelpers.setField(json, "curImageSizeMode", size + " (4000x3000 4:3)");
			assertEquals(size, json.getCurrentImageSizeNoDetail().trim());
		}
		// a resolution list the camera cannot give fails the update and keeps the list
		String[] modes = json.getVideoSize();
		camera.stop();
		json.updateVideoResolution(act, act);
		awaitResults(2);
		assertEquals("[ok 8 0, failed 8 null]", act.results.toString());
		assertArrayEquals(modes, json.getVideoSize());
	}

	@Test
	public void zoomAndRecordingFollowTheCamera() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		act.results.clear();
		// zoom stays within 0..max however often it is pressed past either end; with operations
		// held the queued zoom sets are skipped, so only the counter decides
		ProtocolTask.disableOps();
		assertEquals(0, json.decCurrentZoom(act));
		assertEquals(0, json.decCurrentZoom(act, 50));
		assertEquals(50, json.incCurrentZoom(act));
		assertEquals(1000, json.incCurrentZoom(act, 2000));
		assertEquals(1000, json.incCurrentZoom(act));
		assertEquals(950, json.decCurrentZoom(act));
		// a new session (its connect opens operations again) reports recording only while the
		// camera records
		assertEquals(0, json.startRecording());
		json.connect(act, null, false, 0).get();
		assertEquals(0, json.stopRecording());
		json.connect(act, null, false, 0).get();
		awaitResults(2);
		assertEquals("[ok 0 true, ok 0 false]", act.results.toString());
	}
}
