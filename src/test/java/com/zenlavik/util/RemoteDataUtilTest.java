/*
 * Checks RemoteDataUtil.createUpdateData on video references in two ways. The first uses a local
 * list whose media info is given to the shadow player; the second uses a list fetched from a
 * camera server serving a temporary card folder. The default time zone is moved to one with a
 * half-hour offset and restored in tearDown(), so a duration formatted as a time of day would show
 * the offset. Both paths are expected to give 01:15.
 */
package com.zenlavik.util;

import static org.junit.Assert.*;

import android.net.Uri;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.JsonProtocolTest;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.standin.CameraStandIn;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static JsonProtocol.ImageRef clip(String name) {
		JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder("/tmp/fuse_d/DCIM/");
		ir.setFileName(name);
		ir.setType(2);
		return ir;
	}

	/**
	 * In a zone half an hour off UTC a 75 s clip still shows 01:15, from a local file offline and
	 * from the camera; offline, a clip whose local file the player cannot open is listed as well.
	 */
	@Test
	public void durationsAreFreeOfTheZoneAndAnUnreadableFileIsListed() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		ExtendedActivity act = Robolectric.buildActivity(JsonProtocolTest.Host.class).create().get();
		List<JsonProtocol.ImageRef> local = new ArrayList<JsonProtocol.ImageRef>();
		local.add(clip("gone.mp4"));
		local.add(clip("kept.mp4"));
		Uri kept = Uri.parse("file://" + CameraViewerApplication.getDcimSourceFile(local.get(1), false));
		// Only kept.mp4 gets media info, with 75000 ms, which is 1 min 15 s. gone.mp4 has none,
		// which makes it the file the player cannot open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, kept), new ShadowMediaPlayer.MediaInfo(75000, 0));
		List<JsonProtocol.ImageRef> page = RemoteDataUtil.createUpdateData(act, 1, 10, local);
		assertEquals(2, page.size());
		assertTrue(page.get(0).getIsDownloaded());
		assertEquals("01:15", page.get(1).getDuration());

		File card = tmp.newFolder("card");
		new File(card, "DCIM").mkdirs();
		// An MP4 header whose mvhd box gives 75 s (time scale 1000).
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(card, "DCIM/clip1.mp4")));
		// moov's size is its own 8 header bytes plus the 28-byte mvhd. mvhd's 28 bytes are 8 of
		// header, 12 for version and flags plus two times, and 4 each for time scale and duration.
		out.writeInt(36);
		out.writeBytes("moov");
		out.writeInt(28);
		out.writeBytes("mvhd");
		out.write(new byte[12]);
		out.writeInt(1000);
		out.writeInt(75000);
		out.close();
		CameraStandIn camera = new CameraStandIn(card).start();
		try {
			CameraViewerApplication.setDeviceIP("127.0.0.1");
			JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
			// connect must complete before traverseFolders, which fills the list that
			// getVideoList() returns.
			json.connect(act, null, false, 0).get();
			json.traverseFolders(act, null, false, false, true, false, null).future.get();
			page = RemoteDataUtil.createUpdateData(act, 1, 10, json.getVideoList());
			assertEquals("01:15", page.get(0).getDuration());
		} finally {
			camera.stop();
		}
	}
}
