package com.zenlavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.standin.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start on its host, Robolectric (not a test; surefire runs it only when named, see
 * README). It starts the camera stand-in on 127.0.0.1 with the card folder CARD (an empty folder
 * if none is given), points the app at it, opens the manifest's launcher activity, or the class
 * named by ACTIVITY, and follows each screen that opens for SECONDS_TO_RUN seconds (20 if not
 * given), printing the screen and the texts, dialogs and toasts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private String lastTexts = "";
	private Dialog lastDialog;
	private CharSequence lastToast;

	@Test
	public void run() throws Exception {
		String card = System.getenv("CARD");
		File dir = card != null ? new File(card) : Files.createTempDirectory("card").toFile();
		if (System.getenv("LOG") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		CameraStandIn camera = new CameraStandIn(dir).start();
		CameraViewerApplication.setDeviceIP("127.0.0.1");
		// The phone's storage: 4 GB, 2 GB of it free (the host reports none by itself).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getenv("ACTIVITY");
		Intent next = name != null ? new Intent().setClassName(app, name)
				: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String seconds = System.getenv("SECONDS_TO_RUN");
		open(next);
		next = null;
		long end = System.currentTimeMillis() + 1000L * (seconds != null ? Integer.parseInt(seconds) : 20);
		try {
			while (System.currentTimeMillis() < end && !Boolean.getBoolean(HostExitGuard.EXITED)) {
				if (next != null) {
					// A launch is itself a message to the main thread: what was posted before it runs first.
					idle();
					open(next);
				}
				idle();
				next = shadowOf(app).getNextStartedActivity();
				if (next == null && !stack.isEmpty() && top().isFinishing()) {
					close();
					if (stack.isEmpty()) {
						break;
					}
				}
				show();
			}
		} finally {
			camera.stop();
		}
		System.out.println(Boolean.getBoolean(HostExitGuard.EXITED) ? "== the app ended its process" : stack.isEmpty()
				? "== no screen is left open" : "== stopped after the run time; open: " + top().getClass().getName());
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Opens a screen as Android does: the one below pauses first and stops once it is covered. */
	private void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.pause();
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("== screen: " + cls.getName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		if (below != null) {
			below.stop();
			if (below.get().isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				for (ActivityController<? extends Activity> a : stack) {
					a.destroy();
				}
				stack.clear();
			}
		}
		stack.add(c);
		lastTexts = "";
	}

	/** The finished top screen goes; the one below comes back. */
	private void close() {
		ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
		c.pause().stop().destroy();
		System.out.println("== closed: " + c.get().getClass().getName());
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
			System.out.println("== back on: " + top().getClass().getName());
			lastTexts = "";
		}
	}

	private void show() {
		if (!stack.isEmpty()) {
			String texts = texts(top().getWindow().getDecorView(), new StringBuilder()).toString();
			if (!texts.equals(lastTexts)) {
				System.out.println("   shows: " + texts);
				lastTexts = texts;
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
			lastDialog = dialog;
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != lastToast) {
			System.out.println("   toast: " + toast);
			lastToast = toast;
		}
	}

	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
