/*
 * Startup screen that shows a logo, connects to the camera and then hands over to the gallery, the
 * video player or the offline screen. onActivityCreate may start the JSON connect and posts
 * MSG_NEXT one second later. Connect results arrive in onSucceeded or onFailed. In live-view mode
 * a one-second watchdog message repeatedly calls onPtpTimedOut, which retries the RTSP connect
 * until it gives up with a timeout dialog. The static inited flag tells other screens that startup
 * has moved on. onPause always finishes the activity and kills the process unless a success was
 * recorded first.
 */
package com.zenlavik.cameraviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.zenlavik.config.Config;
import com.zenlavik.config.VersionManager;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.gui.video.VideoOfflineActivity;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@SuppressLint("HandlerLeak")
public class StarterActivity extends ExtendedActivity implements
		OnResultListener<Object> {

	/**
	 * Static, so it outlives this activity; set when startup hands over and cleared through
	 * resetInited.
	 */
	private static final AtomicBoolean initied = new AtomicBoolean();

	private Handler handler;
	private boolean paused;
	/**
	 * startNext makes startNext() act once; succeed decides in onPause whether the process
	 * survives.
	 */
	private boolean startNext, expired, succeed;

	private static final int MSG_NEXT = 0, MSG_WATCHDOG = 1;

	/**
	 * Counts watchdog retries; onPtpTimedOut reads it to decide when to stop retrying.
	 */
	private int timedOutCount;

	/**
	 * Cancels and clears any exitThread left by VideoPlayerActivity, so a new start has none
	 * pending.
	 */
	public StarterActivity() {
		if (VideoPlayerActivity.exitThread != null) {
			VideoPlayerActivity.exitThread.cancel();
			VideoPlayerActivity.exitThread = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// The watchdog is dropped so no RTSP retry fires after the screen is left.
		handler.removeMessages(MSG_WATCHDOG);
		if (succeed) {
			finish(false);
		} else {
			finish(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		AudioServiceController.getInstance().bindAudioService(this);
	}

	@Override
	public void onSucceeded(int type, int id, Object result) {
		if (type == TYPE_PTP) {
			switch (id) {
			case ProtocolTask.ID_CONNECT:
				Log.e("StarterActivity", "ID_CONNECT: 60000");
				if (Config.NO_STREAMING) {
					startNext();
				} else {
					if (CameraViewerApplication.getInstance().getJsonProtocol().isLiveView()) {
						// With live view, the watchdog started here drives the RTSP connect
						// retries in onPtpTimedOut.
						handler.sendEmptyMessageDelayed(MSG_WATCHDOG, 1 * 1000);
					} else {
						startNext();
						succeed = true;
					}
				}
				break;

			case ProtocolTask.ID_SWITCH_MODE:
				if (!Config.NO_STREAMING) {
					startNext();
				}
				break;
			}
		} else if (type == TYPE_RTSP) {
			// A successful RTSP connect lets the process live; if the screen is already paused it
			// just finishes.
			succeed = true;
			if (paused) {
				finish(false);
			}
		}
	}

	@Override
	public void onFailed(int type, int id, String failure) {
		// Failures after pausing are ignored; otherwise the offline screen replaces the whole
		// task.
		if (!paused) {
			succeed = true;
			setInited();
			Intent i = new Intent(this, VideoOfflineActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i, VideoOfflineActivity.class);
			finish(false);
		}
	}

	@Override
	public void onProgressed(int type, int id, int value) {
	}

	@Override
	protected int getBaseLayout() {
		return R.layout.base_logo;
	}

	@Override
	protected int getContentLayout() {
		return R.layout.act_logo;
	}

	@Override
	protected int getActionbarTitle() {
		return 0;
	}

	@Override
	public SparseArray<Object> getCapabilities() {
		SparseArray<Object> sa = new SparseArray<Object>();
		sa.put(1, true);
		return sa;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		app.setProperStop(true);
		CameraViewerApplication.getInstance().setExiting(false);
		// Created on the UI thread in onActivityCreate, so its messages run there.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_NEXT:
					// With INIT_IN_START the connect is already running, so this only shows a
					// dialog and waits for its callbacks.
					if (Config.INIT_IN_START) {
						showProgressDialog(R.string.dialog_connecting_to_cam,
								false);
					} else {
						startNext();
					}
					break;
				case MSG_WATCHDOG:
					onPtpTimedOut(ProtocolTask.ID_RTSP_CONNECT);
					break;
				}

				super.handleMessage(msg);
			}
		};

		if (Config.INIT_IN_START) {
			CameraViewerApplication.getInstance().getJsonProtocol().connect(this,
					this, false, 0);
			if (Config.NO_STREAMING) {
				onSucceeded(TYPE_PTP, ProtocolTask.ID_SWITCH_MODE, null);
			}
		}

		// Posting the first step 1000 ms later keeps the logo on screen for at least a second.
		handler.sendEmptyMessageDelayed(MSG_NEXT, 1000);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (expired && v == btnInvalidOk) {
			finish(true);
		}
	}

	public void finish(boolean exit) {
		finish();
		if (exit) { // kill whole process's memory
			// The kill runs on a background thread after a 300 ms sleep, so finish() can proceed
			// first.
			new Thread() {

				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						// don't care
					}
					Log.i("StarterActivity", "killing process...");
					performKillProcess();
				}
			}.start();
		}
	}

	private void startNext() {
		// startNext is set even when NO_WIFI_SCREEN is off, so later calls do nothing either way.
		if (!startNext) {
			if (Config.NO_WIFI_SCREEN) {
				setInited();
				if (Config.NO_STREAMING) {
					Intent i = new Intent(this,
							VersionManager.getGallery());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i, VersionManager.getGallery());
					finish(false);
				} else {
					if (!CameraViewerApplication.getInstance().getJsonProtocol().isLiveView()) {
						Log.d("StarterActivity", "VideoPlayerActivity: no Live View");
						Intent i = new Intent(this, VideoPlayerActivity.class);
						startActivity(i, VideoPlayerActivity.class);
						finish(false);
					} else {
						// RTSP is only tried over an established JSON connection; otherwise the
						// watchdog retries it.
						if (CameraViewerApplication.getInstance().getJsonProtocol().isConnected()) {
							CameraViewerApplication.getInstance().getRtspProtocol().connect(this, this,
									this);
							_start(VideoPlayerActivity.class.getSimpleName());
							Log.d("StarterActivity", "StarterActivity RTSP Play Uri");
						}
					}
				}
			}
			startNext = true;
		}
	}

	public static boolean isInited() {
		return initied.get();
	}

	public static void resetInited() {
		initied.set(false);
	}

	private static void setInited() {
		initied.set(true);
	}

	@Override
	public void onInitOrientationUI(Configuration newConfig) {
		ImageView ivLogo = (ImageView) findViewById(R.id.start_logo);
		File srcFile = CameraViewerApplication.getLogSourceFile();
		if (srcFile != null && srcFile.exists() && srcFile.length() > 0) {
			try {
				// Decodes at half width and height (a quarter of the pixels) in RGB_565; a
				// missing, empty or undecodable file leaves the layout's default logo.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(
						srcFile), null, opt);
				if (bitmap != null) {
					ivLogo.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onPtpTimedOut(int opId) {
		// Calls with the counter at 0 to 10 retry and re-arm the watchdog, 11 retries in all. The
		// 12th call finds 11, posts the timeout dialog to the UI thread and does not re-arm.
		if (timedOutCount > 10) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing())
						try {
							StarterActivity.this.showDialog(DIALOG_TIMEOUT_NOWIFI);
						} catch (Throwable t) {
							t.printStackTrace();
						}
				}
			});
		} else {
			timedOutCount++;
			if (CameraViewerApplication.getInstance().getJsonProtocol().isConnected()) {
				CameraViewerApplication.getInstance().getRtspProtocol().connect(this, this,
						this);
				Log.d("StarterActivity", "(StarterActivity RTSP Play Uri");
			}
			handler.sendEmptyMessageDelayed(MSG_WATCHDOG, 1 * 1000);
		}
	}
}
