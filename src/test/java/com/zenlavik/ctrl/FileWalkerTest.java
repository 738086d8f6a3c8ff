/*
 * Tests how JsonProtocol walks a CameraStandIn's card into its video and photo lists over a real
 * local connection. setUp writes a clip, its small video and a photo, starts the camera and waits
 * for the shared protocol to connect. Each test then runs one full traversal and reads the lists
 * the protocol keeps.
 */
package com.zenlavik.ctrl;

import static org.junit.Assert.*;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The walk of the camera's card into the shared photo and video lists, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileWalkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn camera;
	private File card;
	private JsonProtocol json;

	@Before
	public void setUp() throws Exception {
		card = tmp.newFolder("card");
		// The clip is 3000 bytes and its small video 700, so the asserted size shows which file
		// the clip's size came from.
		JsonProtocolTest.write(card, "DCIM/100MEDIA/clip1.mp4", 3000);
		JsonProtocolTest.write(card, "DCIM/100MEDIA/clip1_thm.mp4", 700);
		JsonProtocolTest.write(card, "DCIM/100MEDIA/photo1.jpg", 1500);
		// the small video was written an hour before its clip
		new File(card, "DCIM/100MEDIA/clip1_thm.mp4").setLastModified(System.currentTimeMillis() - 3600000);
		camera = new CameraStandIn(card).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		json = CameraViewerApplication.getInstance().getJsonProtocol();
		// get blocks until the connection attempt ends; the assertion below checks that it
		// succeeded.
		json.connect(null, null, false, 0).get();
		assertTrue(json.isConnected());
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	private void walk() throws Exception {
		JsonProtocolTest.Host act = Robolectric.buildActivity(JsonProtocolTest.Host.class).create().get();
		// The traversal returns a holder whose future is waited on, so the lists are complete
		// before they are read.
		json.traverseFolders(act, null, false, false, true, false, null).future.get();
	}

	private static List<String> names(List<JsonProtocol.ImageRef> list) {
		List<String> names = new ArrayList<String>();
		for (JsonProtocol.ImageRef ir : list)
			names.add(ir.name);
		return names;
	}

	@Test
	public void eventFolderHoldingOneFolderKeepsTheMediaFoundBefore() throws Exception {
		// The event clip lies two folders deep under EVENT, yet the DCIM clip and photo found
		// earlier must stay listed next to it.
		JsonProtocolTest.write(card, "EVENT/trip/inner/ev1.mp4", 1200);
		walk();
		assertEquals("[clip1.mp4, ev1.mp4]", names(json.getVideoList()).toString());
		assertEquals("[photo1.jpg]", names(json.getPhotoList()).toString());
	}

	@Test
	public void clipListedAfterItsSmallVideoKeepsItsOwnSizeAndDate() throws Exception {
		// Makes the camera list the small video before its clip, so the clip's entry is completed
		// after the small video has been seen.
		camera.smallVideoFirst = true;
		walk();
		assertEquals(1, json.getVideoList().size());
		JsonProtocol.ImageRef clip = json.getVideoList().get(0);
		assertEquals("clip1.mp4", clip.name);
		assertEquals("clip1_thm.mp4", clip.smallVideoName);
		// The size must be the clip's own 3000, not 700, and the date must be the clip's and not
		// the small video's, which is an hour older.
		assertEquals(3000, clip.fileSize);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new File(card, "DCIM/100MEDIA/clip1.mp4").lastModified())),
				clip.date);
	}
}
