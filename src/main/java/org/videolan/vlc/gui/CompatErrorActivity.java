package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlavik.cameraviewer.R;

/**
 * Tells the user that the video player cannot run here. Extras: "runtimeError" (the player failed
 * while starting, rather than the device not being supported) and "message" (the error text).
 */
public class CompatErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		String text = getString(getIntent().getBooleanExtra("runtimeError", false)
				? R.string.compat_error_runtime : R.string.compat_error_not_compatible);
		TextView tv = new TextView(this);
		tv.setPadding(24, 24, 24, 24);
		tv.setText(message == null ? text : text + "\n\n" + message);
		setContentView(tv);
	}
}
