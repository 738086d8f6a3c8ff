/*
 * Exercises ImageLoaderTask's choice of whether to run, using real files in the app cache folder
 * and free space set through ShadowStatFs. The helpers build a camera image reference and
 * thumbnail options that point at its preview file in that folder. A test then only writes the
 * file and calls shouldExecute(), execute() or hasEnoughSpace(). The first test relies on state
 * shared across loaders: a set of files being worked on, kept until purgeWorkingHash(), and
 * bitmaps already decoded into memory.
 */
package com.zenlavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.zenlavik.ctrl.JsonProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTaskTest {

	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	private static JsonProtocol.ImageRef ref(String name, long size) {
		JsonProtocol.ImageRef ir = new JsonProtocol.ImageRef();
		ir.setSrcFolder("/tmp/fuse_d/DCIM/");
		ir.setFileName(name);
		ir.setType(1);
		ir.setFileSize(size);
		return ir;
	}

	private ImageLoaderTask.Options thumb(JsonProtocol.ImageRef ir, String cachedDate) {
		ImageLoaderTask.Options o = new ImageLoaderTask.Options(3);
		o.cache = true;
		o.cameraThumbnail = true;
		o.maxSize = 256;
		o.cameraImageRef = ir;
		o.srcFile = new File(dir, ir.getPreviewFileName());
		// Passing the reference's own getModifiedTime() is how the first test marks the disk copy
		// as current; the other cases pass a different date or null.
		o.date = cachedDate;
		return o;
	}

	private static class Listener implements ImageLoaderTask.ImageDisplayedListener {
		ImageView displayed;
		boolean called;

		public void onImageDisplayed(ImageView v) { displayed = v; called = true; }
		public void onImageCanceled(ImageView v) { called = true; }
		public void onImageProgressed(int p) { }
	}

	/**
	 * A thumbnail cached on disk under the camera's date is shown without asking the camera (none is
	 * given); once decoded it is in memory, so the next row of that file shows it at once; a second
	 * loader of a file still loading does not run until the working set is purged.
	 */
	@Test
	public void cachedThumbnailShowsWithoutCameraThenFromMemory() throws Exception {
		JsonProtocol.ImageRef ir = ref("a.jpg", 5000);
		ImageLoaderTask.Options o = thumb(ir, ir.getModifiedTime());
		FileOutputStream os = new FileOutputStream(o.srcFile);
		Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Listener l = new Listener();
		ImageLoaderTask loader = new ImageLoaderTask(view, o, l);
		// This second loader for a.jpg is built after loader and is refused. Loader itself, asked
		// afterwards, may still run, because the first loader constructed for a file holds it.
		assertFalse(new ImageLoaderTask(new ImageView(RuntimeEnvironment.getApplication()), thumb(ir, ir.getModifiedTime()), l).shouldExecute());
		assertTrue(loader.shouldExecute());
		loader.execute();
		long end = System.currentTimeMillis() + 5000;
		// The result reaches the view through the main looper, which runs only when idled here.
		// The loop idles it every 20 ms until the listener is called or 5 s pass.
		while (!l.called && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(view, l.displayed);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());

		ImageView next = new ImageView(RuntimeEnvironment.getApplication());
		// Here shouldExecute() is false because the bitmap is already in memory, and it is put on
		// the new view at once.
		assertFalse(new ImageLoaderTask(next, thumb(ir, ir.getModifiedTime()), l).shouldExecute());
		assertNotNull(((BitmapDrawable) next.getDrawable()).getBitmap());

		ImageLoaderTask.Options other = thumb(ref("b.jpg", 5000), "1911-01-01");
		assertTrue(new ImageLoaderTask(null, other, l).shouldExecute());
		// b.jpg is still held by the loader just above, which never ran, so every later loader for
		// it is refused until purgeWorkingHash() clears the set.
		assertFalse(new ImageLoaderTask(null, thumb(ref("b.jpg", 5000), "1911-01-01"), l).shouldExecute());
		ImageLoaderTask.purgeWorkingHash();
		assertTrue(new ImageLoaderTask(null, thumb(ref("b.jpg", 5000), "1911-01-01"), l).shouldExecute());
	}

	/**
	 * A download needs its whole size free, a thumbnail only its preview size; a file already in full
	 * where the download would put it is not fetched again.
	 */
	@Test
	public void spaceAndDownloadedFileRules() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10); // 40 KB free
		ImageLoaderTask.Options big = thumb(ref("big.mp4", 1 << 20), null);
		big.pureDownload = true;
		// The 1 MB video does not fit in 40 KB, so the download is refused. Without pureDownload
		// only the preview size is counted, and that fits.
		assertFalse(new ImageLoaderTask(big, null).hasEnoughSpace());
		assertTrue(new ImageLoaderTask(null, thumb(ref("big.mp4", 1 << 20), null), null).hasEnoughSpace());

		JsonProtocol.ImageRef ir = ref("c.mp4", 3000);
		ImageLoaderTask.Options dl = thumb(ir, null);
		dl.pureDownload = true;
		dl.moveCache = true;
		dl.cameraSecFile = new File(dir, "dcim_c.mp4");
		RandomAccessFile f = new RandomAccessFile(dl.cameraSecFile, "rw");
		f.setLength(3000);
		f.close();
		ImageLoaderTask done = new ImageLoaderTask(dl, null);
		// The 3000 bytes at cameraSecFile match the reference's size, so nothing is fetched, and
		// srcFile is pointed at that file.
		assertFalse(done.shouldExecute());
		assertEquals(dl.cameraSecFile, done.getOptions().srcFile);
	}
}
