/*
 * Base activity that builds its screen from a base layout whose stub is filled with the subclass
 * content and an action bar, and that runs progress, info, progress-bar and timeout dialogs
 * through the managed showDialog cycle. The show methods first store the message and cancel
 * settings in fields, which onCreateDialog reads on first use and onPrepareDialog on every later
 * show. Static counters guarded by KEY track activities launched, created, finished, resumed and
 * paused across every instance. On each pause a CheckThread waits briefly, then exits the process
 * if nothing is left resumed or alive and the application reports a proper stop. PTP timeouts are
 * moved to the UI thread and show a dialog whose button finishes the activity.
 */
package com.zenlavik.foundation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.cameraviewer.StarterActivity;
import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.ProtocolTask;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * Extended activity, which provided simple adapter API to handle, loading,
 * Wi-Fi lost and exit.
 * 
 */
public abstract class ExtendedActivity extends BaseActivity implements
		DialogInterface.OnCancelListener, OnResultListener<Object>, View.OnClickListener,
		ProtocolTask.OnPtpTimedOutListener {

	/**
	 * Set true when a progress dialog or progress bar is prepared, and cleared only when
	 * progresDialog is canceled; onCancel reads it to decide whether the PTP executor must be
	 * restarted.
	 */
	private boolean loading;
	/**
	 * Shared by the show methods. DIALOG_PROGRESS applies it at creation and on every prepare,
	 * while DIALOG_PROGRESS_BAR uses it only when the dialog is first created.
	 */
	private boolean cancelable;
	protected TextView progressView;
	/**
	 * Copy of the static id taken in onPostCreate, so _idMatch can later tell whether _incId has
	 * run since this activity was created.
	 */
	protected int instanceId;
	protected CameraViewerApplication app;
	/**
	 * Set while the timeout dialog is created or prepared. onClick reads it to decide whether OK
	 * exits; onCancel and the exit path clear it.
	 */
	protected final AtomicBoolean watchdogTimedOut = new AtomicBoolean();
	/**
	 * Read by showInfoButton so that info dialogs are not shown while the activity is paused.
	 */
	protected AtomicBoolean isPaused = new AtomicBoolean();
	protected boolean isFirstResume = true;

	/**
	 * Read by onCreateDialog and onPrepareDialog, so a value must be set before the matching
	 * showDialog call.
	 */
	private String loadingMsg;
	private String infoMsg;

	/**
	 * Kept so onCancel can tell that the progress dialog, and not some other dialog, was canceled.
	 */
	private Dialog progresDialog;
	/**
	 * Once the timeout dialog is created this stays non-null, so from then on every showInfoButton
	 * call on this instance does nothing.
	 */
	private Dialog wifiDialog;
	/**
	 * Read by createInfoDialog when the OK button is built; null means clicks go to this
	 * activity's onClick.
	 */
	private View.OnClickListener infoClickListener;
	protected Button btnConfirm;
	protected Button btnCancel;
	protected Button btnInvalidOk;
	protected ActionBar ab;

	/**
	 * Ids passed to showDialog and handled by the switches in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_PROGRESS = -1;
	public static final int DIALOG_PROGRESS_NONINTERRUPT = -2;
	public static final int DIALOG_INFO = -3;
	public static final int DIALOG_TIMEOUT_NOWIFI = -4;
	public static final int DIALOG_PROGRESS_BAR = -5;

	/**
	 * When non-null, it replaces this activity as the cancel listener of dialogs made by
	 * createProgressDialog. It stays in place until a show method sets it again.
	 */
	private DialogInterface.OnCancelListener progressCancelListener;
	/**
	 * Every static counter below, together with starter and homeCheckThread, is read and written
	 * only while holding KEY.
	 */
	private static int _instanceId;
	private static int resumedCount;
	private static int runningCount;
	private static final Object KEY = new Object();
	private ProgressDialog progressBar;
	
	/**
	 * Bumps the shared id. Activities created before the bump keep the old value, so _idMatch
	 * returns false for them.
	 */
	public static void _incId() {
		synchronized (KEY) {
			_instanceId++;
		}
	}

	protected static int _getId() {
		synchronized (KEY) {
			return _instanceId;
		}
	}
	

	
	protected static boolean _idMatch(int instanceId) {
		synchronized (KEY) {
			Log.w("ExtendedActivity", "_idMatch, _instanceId =" + _instanceId + "instanceId =" + instanceId);
			return instanceId == _instanceId;
		}
	}

	/**
	 * Simple class names of activities launched through startActivity(Intent, Class) that have not
	 * yet reached onPostCreate. Because this is a set, two pending launches of the same class
	 * count as one.
	 */
	private static final HashSet<String> starter = new HashSet<String>();

	protected static void _start(String startClass) {
		synchronized (KEY) {
			starter.add(startClass);
		}
	}

	/**
	 * A created activity leaves the pending set and adds one to the running count. For example,
	 * starting "A" and then creating A leaves starter empty and runningCount at 1.
	 */
	protected static void _created(String startClass) {
		synchronized (KEY) {
			starter.remove(startClass);
			runningCount++;
		}
	}

	/**
	 * Called from onPause only when the activity is finishing.
	 */
	protected static void _selfFinish() {
		synchronized (KEY) {
			runningCount--;
		}
	}

	/**
	 * True only when no counted activity is alive and no launch is still pending.
	 */
	protected static boolean _allDestroyed() {
		synchronized (KEY) {
			return runningCount == 0 && starter.size() == 0;
		}
	}

	protected static void _resumed() {
		synchronized (KEY) {
			resumedCount++;
		}
	}

	protected static void _paused() {
		synchronized (KEY) {
			resumedCount--;
		}
	}

	/**
	 * resumedCount is the number of onResume calls minus the number of onPause calls, so zero
	 * means no activity is in the foreground.
	 */
	protected static boolean _allPaused() {
		synchronized (KEY) {
			return resumedCount == 0 && starter.size() == 0;
		}
	}

	/**
	 * The name is recorded after the launch. Until the target's onPostCreate runs, the pending
	 * entry keeps both _allDestroyed and _allPaused false, which holds off the exit check during
	 * the switch.
	 */
	public void startActivity(Intent intent, Class targetClass) {
		super.startActivity(intent);
		_start(targetClass.getSimpleName());
	}

	abstract protected int getActionbarTitle();

	protected abstract int getContentLayout();

	protected int getBaseLayout() {
		return R.layout.base;
	}

	protected int getContentStubView() {
		return R.id.stub_content;
	}

	@Override
	protected void assignApplication() {
		super.assignApplication();
		app = (CameraViewerApplication) getApplication();
	}
	
	public CameraViewerApplication getCameraApplication() {
		return app;
	}

	protected boolean isCustomLayout() {
		return false;
	}

	protected int getCustomLayout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The shared id is read before the activity is counted as created and before the base
		// class continues.
		instanceId = _getId();

		_created(getClass().getSimpleName());
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onInitUI() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (this.isCustomLayout()) {
			setContentView(this.getCustomLayout());
		} else {
			setContentView(this.getBaseLayout());
			// The stub inside the base layout is replaced by the subclass content layout.
			ViewStub stub = (ViewStub) findViewById(this.getContentStubView());
			stub.setLayoutResource(this.getContentLayout());
			stub.inflate();
		}

		// This is null when the layout has no action bar view, and then no title is set.
		ab = (ActionBar) findViewById(R.id.actionbar);

		if (ab != null) {
			ab.setVisibility(View.VISIBLE);
			ab.setTitle(this.getActionbarTitle(), 0);
		}

		super.onInitUI();
	}

	public void hideActionBar() {
		ab.setVisibility(View.GONE);
	}

	public void showActionBar() {
		ab.setVisibility(View.VISIBLE);
	}

	public void setActionBarTittle(String title) {
		ab.setTitle(title, 0);
	}


	/**
	 * [Android API]
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only once per id until removeDialog is called. Later showDialog calls
		// reuse the same instance and run only onPrepareDialog.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROGRESS: {
			this.progresDialog = createProgressDialog(loadingMsg,
					this.cancelable);
			dialog = this.progresDialog;
			break;
		}

		case DIALOG_PROGRESS_NONINTERRUPT:
			this.progresDialog = createProgressDialog(loadingMsg, false);
			dialog = this.progresDialog;
			break;

		case DIALOG_INFO:
			dialog = createInfoDialog(infoMsg);
			break;

		case DIALOG_TIMEOUT_NOWIFI:

			
			// Cleared so the timeout dialog's OK button goes to onClick, which exits because
			// watchdogTimedOut is set.
			infoClickListener = null;
			
			// When the video player's stream has failed, its streaming-lost dialog is dismissed
			// first. dismissDialog throws if that dialog was never shown, so any error is printed
			// and otherwise ignored.
			if(this instanceof VideoPlayerActivity && ((VideoPlayerActivity) this).streamFailed.get()){
				try{
					dismissDialog(VideoPlayerActivity.DIALOG_STREAMING_LOST);	
				}catch(Throwable t){
					t.printStackTrace();
				}
			}

			watchdogTimedOut.set(true);
			// The two-argument overload makes the dialog cancelable, so cancelable is set back to
			// false just after.
			wifiDialog = createInfoDialog(
					getResources().getString(R.string.dialog_timeout),
					R.string.dialog_btn_exit);
			wifiDialog.setCancelable(false);
			wifiDialog.setOnCancelListener(this);
			dialog = wifiDialog;
			break;
			
			
		case DIALOG_PROGRESS_BAR:
			progressBar = createProgressBar(loadingMsg, this.cancelable);
			dialog = this.progressBar;
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case DIALOG_PROGRESS:
			// The dialog is reused, so cancelable is applied again here. Its cancel listener,
			// however, stays the one chosen at creation.
			dialog.setCancelable(this.cancelable);
			progressView = (TextView) dialog.findViewById(R.id.dialog_msg);
			progressView.setText(loadingMsg);

			updateDownloadProgress();
			loading = true;
			break;
			
		case DIALOG_PROGRESS_BAR:
			// The progress bar's message is not refreshed here; it was set only when the dialog
			// was built.
			loading = true;
			break;
		case DIALOG_INFO:
			TextView infoView = (TextView) dialog.findViewById(R.id.dialog_msg);
			infoView.setText(infoMsg);
			break;
		case DIALOG_TIMEOUT_NOWIFI:
			watchdogTimedOut.set(true);
			break;
		}
	}

	/**
	 * DialogInterface.OnCancelListener
	 */
	public void onCancel(DialogInterface dialog) {
		// Only canceling the progress dialog resets loading and calls the hook, but canceling any
		// dialog clears watchdogTimedOut.
		if (this.progresDialog == dialog) {
			if (this.isLoading()) {
				app.restartPtpExecutor();
			}
			this.loading = false;
			
			this.onLoadingCanceled();
		}
		watchdogTimedOut.set(false);
	}
	
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB)
	protected void startCleanActivity(Class actClass){
		Intent i = new Intent(this, actClass);
		
		// setFlags replaces any existing flags before CLEAR_TOP is added. CLEAR_TASK needs API 11
		// and clears the old task only together with NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// setFlags has just replaced the flags, so CLEAR_TOP is added afterwards.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
		// The current activity is finished after the new task has started.
		this.finish();		
	}

	protected void onLoadingCanceled() {

	}

	protected void updateDownloadProgress() {

	}

	/**
	 * Each of these overloads resolves the text; the ones with no flag make the dialog cancelable.
	 */
	protected Dialog createProgressDialog(int stringId) {
		return createProgressDialog(getResources().getString(stringId));
	}

	protected Dialog createProgressDialog(int stringId, boolean cancelable) {
		return createProgressDialog(getResources().getString(stringId),
				cancelable);
	}

	protected Dialog createProgressDialog(String string) {
		return createProgressDialog(string, true);
	}

	/**
	 * Cancelable: true, cancel listener: this
	 * 
	 * @param stringId
	 */
	public void showProgressDialog(int stringId) {
		showProgressDialog(stringId, null);
	}

	public void showProgressDialog(int stringId, DialogInterface.OnCancelListener onCancel){
		// A null listener here means createProgressDialog falls back to this activity.
		progressCancelListener = onCancel;
		this.cancelable = true;
		this.loadingMsg = getResources().getString(stringId);
		showDialog(DIALOG_PROGRESS);
	}
	/**
	 * Cancelable: param
	 * 
	 * @param stringId
	 */
	public void showProgressDialog(int stringId, boolean cancelable) {
		// The flag is stored even when the activity is finishing and no dialog is shown.
		this.cancelable = cancelable;
		if (!isFinishing()) {
			this.loadingMsg = getResources().getString(stringId);
			showDialog(DIALOG_PROGRESS);
		}
	}
	/**
	 * Cancelable: last set value
	 * 
	 * @param loadingMsg
	 */
	public void showProgressDialog(String loadingMsg) {
		this.loadingMsg = loadingMsg;
		if (!isFinishing()) {
			showDialog(DIALOG_PROGRESS);
		}
	}
	public void showProgressBar(int stringId){
		showProgressBar(stringId, null);

	}
	
	public void showProgressBar(int stringId, DialogInterface.OnCancelListener onCancel){
		progressCancelListener = onCancel;
		// Progress bars shown through these listener overloads are never cancelable by back.
		this.cancelable = false;
		this.loadingMsg = getResources().getString(stringId);
		showDialog(DIALOG_PROGRESS_BAR);
		
	}
	
	public void showProgressBar(int stringId, boolean cancelable){
		this.cancelable = cancelable;
		if (!isFinishing()) {
			this.loadingMsg = getResources().getString(stringId);
			showDialog(DIALOG_PROGRESS_BAR);
		}
	}
	
	public void showProgressBar(String loadingMsg, DialogInterface.OnCancelListener onCancel){
		progressCancelListener = onCancel;
		this.cancelable = false;
		this.loadingMsg =loadingMsg;
		showDialog(DIALOG_PROGRESS_BAR);
	}
	
	public void showProgressBar(String loadingMsg){
		this.loadingMsg =loadingMsg;
		if (!isFinishing()) {
			showDialog(DIALOG_PROGRESS_BAR);
		}
	}
	
	protected Dialog createProgressDialog(String string, boolean cancelable) {
		// Built once per showDialog id; later changes to the message arrive through
		// onPrepareDialog.
		Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
		dialog.setContentView(R.layout.dialog_wait);

		dialog.setCancelable(cancelable);
		// The choice of cancel listener is fixed here, so a listener set after the dialog exists
		// has no effect until removeDialog is called.
		if(progressCancelListener==null){
			dialog.setOnCancelListener(this);
		}else{
			dialog.setOnCancelListener(progressCancelListener);
		}
		
		((TextView) dialog.findViewById(R.id.dialog_msg)).setText(string);

		return dialog;
	}

	/**
	 * The buttons are tagged so that isConfirmButton and isCancelButton still match after
	 * btnConfirm or btnCancel has been replaced by a newer dialog's button.
	 */
	protected Dialog createDialog(String string, int confirm, int cancel) {
		Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
		dialog.setContentView(R.layout.dialog_dualbutton);

		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		((TextView) dialog.findViewById(R.id.dialog_msg)).setText(string);

		btnConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
		btnConfirm.setOnClickListener(this);
		btnConfirm.setTag("confirm");
		btnConfirm.setText(confirm);

		btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setText(cancel);
		btnCancel.setTag("cancel");

		return dialog;
	}

	public void showInfoButton(int stringId) {
		// Skipped while the activity is paused or once the timeout dialog exists.
		if (!isPaused.get() && wifiDialog == null) {
			infoMsg = getString(stringId);
			showDialog(DIALOG_INFO);
		}
	}

	protected void showInfoButton(String msg) {
		if (!isPaused.get() && wifiDialog == null) {
			infoMsg = msg;
			showDialog(DIALOG_INFO);
		}
	}

	public void showInfoButton(String msg, View.OnClickListener listener) {
		if (!isPaused.get() && wifiDialog == null) {
			this.infoClickListener = listener;
			infoMsg = msg;
			// The OK button takes its listener when the dialog is made, so it is made anew.
			removeDialog(DIALOG_INFO);
			showDialog(DIALOG_INFO);
		}
	}

	protected Dialog createInfoDialog(int stringId) {
		return createInfoDialog(getString(stringId), -1, false);
	}

	private Dialog createInfoDialog(String infoMsg) {
		return createInfoDialog(infoMsg, -1, false);
	}

	private Dialog createInfoDialog(String string, int btnInfoStringId) {
		return createInfoDialog(string, btnInfoStringId, true);
	}

	/**
	 * A btnInfoStringId of -1 keeps the button text from the layout.
	 */
	private Dialog createInfoDialog(String string, int btnInfoStringId,
			boolean cancelable) {
		Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
		dialog.setContentView(R.layout.dialog_singlebutton);

		dialog.setCancelable(cancelable);

		((TextView) dialog.findViewById(R.id.dialog_msg)).setText(string);

		btnInvalidOk = (Button) dialog.findViewById(R.id.dialog_ok);
		if (infoClickListener == null) {
			btnInvalidOk.setOnClickListener(this);
		} else {
			btnInvalidOk.setOnClickListener(this.infoClickListener);
		}
		// The tag lets onClick match this button even after btnInvalidOk points to another dialog.
		btnInvalidOk.setTag("btnInvalidOk");

		if (btnInfoStringId != -1) {
			btnInvalidOk.setText(btnInfoStringId);
		}

		return dialog;
	}

	protected ProgressDialog createProgressBar(int stringId) {
		return createProgressBar(getResources().getString(stringId));
	}

	protected ProgressDialog createProgressBar(int stringId,
			boolean cancelable) {
		return createProgressBar(getResources().getString(stringId), cancelable);
	}

	protected ProgressDialog createProgressBar(String string) {
		return createProgressBar(string, true);
	}

	/**
	 * Horizontal bar from 0 to 100. Its Cancel button marks the JSON download as canceling, clears
	 * the downloading flag and cancels the dialog.
	 */
	private ProgressDialog createProgressBar(String string, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(string);
		dialog.setMax(100);
		dialog.setCancelable(cancelable);

		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						app.getJsonProtocol().setCancelDownload(JsonProtocol.DOWNLOAD_CANCELING);
						app.setFileDownloading(false);
						dialog.cancel();
					}
				});

		return dialog;
	}

	protected void updateProgressBar(int count) {
		// progressBar is null until DIALOG_PROGRESS_BAR has been created once. Because max is 100,
		// passing 37 shows 37%.
		progressBar.setProgress(count);
	}

	protected void updateProgressBarTitle(String string) {
		progressBar.setMessage(string);
	}

	/**
	 * [OnClickListener]
	 * 
	 * @param v
	 */
	public boolean isCancelButton(View v) {
		// The view is matched by identity with the latest button or by its tag.
		return v == btnCancel
				|| (v.getTag() != null && v.getTag().equals("cancel"));
	}

	public boolean isConfirmButton(View v) {
		return v == btnConfirm
				|| (v.getTag() != null && v.getTag().equals("confirm"));
	}

	protected boolean toRestart() {
		// restart is inherited from BaseActivity; onDestroy reads the same flag.
		return restart;
	}

	public void onClick(View v) {
		if (v == btnInvalidOk
				|| (v.getTag() != null && v.getTag().equals("btnInvalidOk"))) {
			// While the timeout is flagged, OK closes the timeout dialog, marks the app as exiting
			// and finishes. Otherwise it only closes the info dialog.
			if(watchdogTimedOut.get()) {
				dismissDialog(DIALOG_TIMEOUT_NOWIFI);
				app.setExiting(true);
				finish();
				watchdogTimedOut.set(false);
			}else{
				dismissDialog(DIALOG_INFO);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused.set(true);

		// A finishing activity drops out of the running count here, before the pause is counted.
		if (isFinishing()) {
			_selfFinish();
		}

		_paused();

		// A pending check is canceled, and a new one starts unless cancel returns false, which
		// means the old thread has already begun exiting. For example, pausing twice within 50 ms
		// cancels the first thread and starts a second.
		synchronized (KEY) {
			boolean canCheck = homeCheckThread == null ? true
					: homeCheckThread.cancel();

			if (canCheck) {
				homeCheckThread = new CheckThread();
				homeCheckThread.start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any activity other than StarterActivity that is destroyed without the restart flag
		// resets StarterActivity's init state.
		if (!(this instanceof StarterActivity)) {
			if (!this.restart) {
				StarterActivity.resetInited();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused.set(false);
		_resumed();

		isFirstResume = false;
	}

	/**
	 * Shared by all instances and guarded by KEY. It is cleared by a check that decides not to
	 * exit.
	 */
	private static CheckThread homeCheckThread;

	public boolean isFirstResume() {
		return isFirstResume;
	}

	public boolean isLoading() {
		return loading;
	}

	public void onPtpTimedOut(final int opId) {
		// The callback may arrive off the UI thread, so showDialog is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass().getSimpleName(), "ptpTimedOut, isFinishing=" + isFinishing() + " , id = "
						+ opId);

				if (!isFinishing()) {
					showDialog(DIALOG_TIMEOUT_NOWIFI);
				}
			}
		});
	}

	/**
	 * Exits the application.
	 */
	public void performKillProcess() {
		CameraViewerApplication.getInstance().exit();
	}

	/*
	 * After a short delay, exits the app if all activities are destroyed or
	 * paused and the app was stopped properly, unless canceled first.
	 */
	class CheckThread extends Thread {

		/**
		 * Guards canceled and cancelable between run and cancel, so a cancel and an exit cannot
		 * both take effect.
		 */
		private final Object	PRIVATE_KEY	= new Object();
		private boolean			canceled;
		private boolean cancelable = true;

		@Override
		public void run() {
			try {
				// StarterActivity waits 6000 ms before checking; every other activity waits 50 ms.
				Thread.sleep(ExtendedActivity.this instanceof StarterActivity ? 6000
						: 50);
			} catch (InterruptedException e) {
			}

			Log.w(this.getClass().getSimpleName(), "check destroy: _allDestroyed="+_allDestroyed()+", _allPaused="+_allPaused()+", app.isProperStop()"+app.isProperStop());
			if ((_allDestroyed() || _allPaused()) && app.isProperStop()) {
				Log.w(this.getClass().getSimpleName(), "check destroy confirmed, finishing");
							
				synchronized (PRIVATE_KEY) {
					if(!canceled){
						// From here on, cancel returns false, so onPause will not start a
						// competing check.
						cancelable = false;
						ExtendedActivity.this.finish();
						
						
						app.setExiting(true);
						performKillProcess();
					}
				}
				
			} else {
				synchronized (KEY) {
					// Clearing the slot lets the next onPause start a fresh check without
					// canceling one first.
					homeCheckThread = null;
				}
			}

		}

		public boolean cancel() {
			synchronized (PRIVATE_KEY) {
				canceled = true;
				return cancelable;
			}
		}
	}
	/**
	 * Get the free space in external storage.
	 * 
	 * @return free space in bytes
	 */
	public long getSDFreeSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		// Both values are held as long before they are multiplied, so the product does not
		// overflow an int. For example, 4096-byte blocks × 1,000,000 free blocks gives
		// 4,096,000,000 bytes.
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		
		return (freeBlocks * blockSize);
	}
	/**
	 * Whether the download size in bytes fits while keeping 100 MB free.
	 */
	public boolean isEnoughFreeSpace(long downSize) {
		long freeSpace = getSDFreeSize();
		boolean enough = false;
		Log.i("GalleryImageBaseActivity", "isEnoughFreeSpace: free space = " + freeSpace + " download size = " + downSize );		

		// If free space is at or below the reserve, the result is false even for a download of 0
		// bytes. With free space equal to the reserve plus 10 bytes, a 10-byte download fits and
		// an 11-byte download does not.
		if ( freeSpace > Config.MIN_FREE_SPACE ){			
			freeSpace -= Config.MIN_FREE_SPACE; 
			enough = (downSize <= freeSpace);
		}
		
		return enough;
	}

}
