package com.zenlavik.foundation;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zenlavik.camera.StarterActivity;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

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
}
