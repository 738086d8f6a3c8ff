/*
 * Runs VideoDownloaderTask to its end and checks what its listener hears. The cases are moving a
 * cached copy into place, fetching from a camera server that serves a temporary card folder, and
 * failing when the file is missing or the target folder does not exist. run() starts one task,
 * waits while idling the main looper until the listener has a call, and returns the calls. For a
 * camera fetch, the options also carry the JsonProtocol and the activity, and connect() has to
 * complete first.
 */
package com.zenlavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.JsonProtocolTest;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static class Listener implements VideoDownloaderTask.VideoDownloadedListener {
		final List<String> calls = new ArrayList<String>();

		public synchronized void onVideoDownloaded(String filePath) { calls.add("downloaded " + filePath); }
		public synchronized void onVideoDownloadCanceled(String filePath) { calls.add("canceled " + filePath); }
	}

	private static JsonProtocol.ImageRef ref(String name, int type, long size) {
		JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder("/tmp/fuse_d/DCIM/");
		ir.setFileName(name);
		ir.setType(type);
		ir.setFileSize(size);
		return ir;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The limit is 20 s, enough for a fetch over HTTP. On timeout the loop simply ends, and
		// the caller's assertions then fail.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs one task to its end and returns what its listener was told. */
	private static List<String> run(String name, VideoDownloaderTask.Options o) throws InterruptedException {
		final Listener l = new Listener();
		new VideoDownloaderTask(name, o, l).execute();
		waitFor(() -> !l.calls.isEmpty());
		return l.calls;
	}

	/**
	 * A local copy moved into place is shown from where it now is; once the task is over, a new task
	 * for the same target runs again.
	 */
	@Test
	public void movedCopyIsShownFromItsNewPathAndTheTargetIsFreedAfterwards() throws Exception {
		final VideoDownloaderTask.Options o = new VideoDownloaderTask.Options(2);
		o.cameraImageRef = ref("clip.mp4", 2, 3000);
		o.srcFile = new File(tmp.getRoot(), "dcim_clip.mp4");
		o.cameraSecFile = tmp.newFile("cache_clip.mp4");
		RandomAccessFile f = new RandomAccessFile(o.cameraSecFile, "rw");
		// The cached copy is given the reference's full 3000-byte size, so it stands as a complete
		// file to be moved rather than downloaded.
		f.setLength(3000);
		f.close();
		o.moveCache = true;
		File target = o.srcFile;
		assertEquals("[downloaded clip.mp4]", run("clip.mp4", o).toString());
		assertEquals(target, o.srcFile);
		assertEquals(3000, o.srcFile.length());
		final boolean[] runs = new boolean[1];
		// The target may be released only after the listener has been told, so shouldExecute() is
		// retried until it is true or 20 s pass.
		waitFor(() -> runs[0] = new VideoDownloaderTask("clip.mp4", o).shouldExecute());
		assertTrue(runs[0]);
	}

	/**
	 * A file is fetched from the camera and written; a file the camera does not have, or one that
	 * cannot be written, is reported as not downloaded.
	 */
	@Test
	public void fetchesFromTheCameraAndReportsFailuresAsSuch() throws Exception {
		// 90000 available blocks of 4096 bytes leave far more room than the 5000-byte photo needs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		File card = tmp.newFolder("card");
		File photo = new File(card, "DCIM/photo1.jpg");
		photo.getParentFile().mkdirs();
		byte[] bytes = new byte[5000];
		// The pattern i*31 mod 256 varies from byte to byte, so a shifted or cut-off write shows
		// in the final comparison.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31);
		Files.write(photo.toPath(), bytes);
		CameraStandIn camera = new CameraStandIn(card).start();
		try {
			CameraViewerApplication.setDeviceIP("127.0.0.1");
			ExtendedActivity act = Robolectric.buildActivity(JsonProtocolTest.Host.class).create().get();
			JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
			json.connect(act, null, false, 0).get();
			// Each row holds the file name on the camera, the target path under the temp folder
			// and the expected listener word. The rows are a present file into an existing folder,
			// a name the card lacks, and a target folder that is never made.
			String[][] cases = { { "photo1.jpg", "dl/photo1.jpg", "downloaded" }, { "gone.jpg", "dl/gone.jpg", "canceled" },
					{ "photo1.jpg", "none/photo1.jpg", "canceled" } };
			// Only dl is created; none stays absent, so the third case has nowhere to write.
			tmp.newFolder("dl");
			for (String[] c : cases) {
				VideoDownloaderTask.Options o = new VideoDownloaderTask.Options(1);
				o.json = json;
				o.cameraAct = act;
				o.cameraImageRef = ref(c[0], 1, 5000);
				o.srcFile = new File(tmp.getRoot(), c[1]);
				assertEquals("[" + c[2] + " " + c[0] + "]", run(c[0], o).toString());
			}
			assertArrayEquals(bytes, Files.readAllBytes(new File(tmp.getRoot(), "dl/photo1.jpg").toPath()));
		} finally {
			camera.stop();
		}
	}
}
