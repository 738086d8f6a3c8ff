package com.zenlavik.foundation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zenlavik.camera.GalleryActivity;
import com.zenlavik.camera.StarterActivity;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/** A bare screen that counts its loading cancels. */
	public static class Host extends ExtendedActivity {
		int loadingCanceled;

		protected void onLoadingCanceled() { loadingCanceled++; }
		protected int getActionbarTitle() { return 0; }
		protected int getContentLayout() { return 0; }
		public void onInitUI() { }
		public void onInitOrientationUI(Configuration newConfig) { }
		public void onProgressed(int type, int id, int progress) { }
		public void onSucceeded(int type, int id, Object result) { }
		public void onFailed(int type, int id, String failure) { }
	}

	/**
	 * The splash meets the hooks in order: the application is there for onActivityCreate, and
	 * onInitOrientationUI finds the logo view that onInitUI laid out, showing the camera's cached
	 * logo. Back, which the splash does not consume, closes it.
	 */
	@Test
	public void splashShowsCachedCameraLogoAndBackClosesIt() throws Exception {
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		File logo = CameraViewerApplication.getLogSourceFile();
		logo.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(logo);
		Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();

		StarterActivity act = Robolectric.buildActivity(StarterActivity.class).create().get();

		assertTrue(act.getCameraApplication().isProperStop());
		ImageView iv = (ImageView) act.findViewById(R.id.start_logo);
		assertEquals(40, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		assertNull(act.findViewById(R.id.actionbar));

		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	/**
	 * The progress dialog, shown again after a cancel (Android reuses the one it made), is cancelled
	 * again as the first time: loading ends and the screen hears of it each time.
	 */
	@Test
	public void progressDialogShownAgainCancelsAgain() {
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		Host act = Robolectric.buildActivity(Host.class).create().get();
		for (int i = 1; i <= 2; i++) {
			act.showProgressDialog(R.string.dialog_connecting_to_cam);
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(act.isLoading());
			assertEquals(i, act.loadingCanceled);
		}
	}

	/** A clean start opens its screen in a new task with the old one cleared. */
	@Test
	public void cleanStartClearsTheTask() {
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		Host act = Robolectric.buildActivity(Host.class).create().get();
		act.startCleanActivity(GalleryActivity.class);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		int clean = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(clean, next.getFlags() & clean);
		assertTrue(act.isFinishing());
	}
}
