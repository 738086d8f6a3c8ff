/*
 * Base activity for gallery screens that talk to a camera through a JsonProtocol. It builds the
 * delete, download and reconnect dialogs, downloads a list of images one entry at a time, and
 * reacts to camera events. onActivityCreate sets json and the Wi-Fi receiver, which onInitUI,
 * onResume and onPause then use. A download starts with setupDownload; each downloadNext call
 * starts one ImageLoaderTask and records its path, and handleDownloaded hands the recorded paths
 * to the media scanner. Camera callbacks that touch dialogs or view-finder state are sent as
 * messages to a Handler created in onInitUI.
 */
package com.zenlavik.cameraviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.foundation.ExtendedActivity;
import com.zenlavik.util.ImageLoaderTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is itself the click, cancel, protocol-result, image-displayed and protocol-event
 * listener, so it passes itself to ImageLoaderTask and JsonProtocol wherever a listener is needed.
 */
public abstract class GalleryImageBaseActivity extends ExtendedActivity implements View.OnClickListener, DialogInterface.OnCancelListener, OnResultListener<Object>, ImageLoaderTask.ImageDisplayedListener,
        JsonProtocol.EventListener {

    /**
     * Dialog ids built in onCreateDialog, but only when the superclass returns no dialog for the
     * id.
     */
    static final int DIALOG_DELETE = 0;
    static final int DIALOG_FAILED = 1;
    static final int DIALOG_DOWNLOAD = 2;
    JsonProtocol json;
    /**
     * curDownload is the index of the next downloadList entry for downloadNext to take, and
     * downloadCount counts only the entries whose task was actually started.
     */
    int downloadCount, curDownload;

    BroadcastReceiver wifiChangeReceiver;
    ImageButton btnShare, btnMultiselDel, btnDownload;
    Button btnMultiselAll;

    /**
     * Set when the matching dialog is created or prepared and cleared when its cancel button is
     * handled, so onClick knows which open dialog to dismiss.
     */
    boolean deleteDialog, downloadDialog, connectFailedDialog;

    /**
     * Message codes for MyHandler, used so protocol callbacks run their work on the handler's
     * thread.
     */
    private static final int POWER_OFF = 1;
    private static final int DISCONNECT_HDMI = 2;
    private static final int STOP_VF = 3;
    private static final int START_VF = 4;
    private static final int UPDATE_RECORD_STATUS = 5;

    /**
     * Absolute paths of the files whose download task was started, cleared by setupDownload and
     * passed to the media scanner by handleDownloaded.
     */
    private final ArrayList<String> submitMediaScan = new ArrayList<String>();
    JsonProtocol.ImageRef downloadList[];

    private MyHandler cameraHandler;

    protected static final int SHARE_IDLE = 0;
    protected static final int SHARE_DOWNLOADING = 1;
    protected static final int SHARE_DOWNLOADED = 2;
    /**
     * Static, so every instance of this class and of its subclasses shares one share state, and
     * the state outlives a single activity instance.
     */
    protected static int shareState = SHARE_IDLE;
    /**
     * Most recent view-finder-stopped dialog, dismissed when the view finder restarts or recording
     * begins.
     */
    private AlertDialog vfStopDialog;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        json = app.getJsonProtocol();
        // Acts only while the protocol is connected, and only on NETWORK_STATE_CHANGED_ACTION
        // broadcasts.
        wifiChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (json.isConnected()) {
                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        // If the extra is missing, the default 0 equals WIFI_STATE_DISABLING, so
                        // the timeout dialog then depends only on the detailed state being
                        // DISCONNECTED.
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                        Log.e(getClass().getSimpleName(), "wifiState " + wifiState);
                        if ((wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
                                && state == NetworkInfo.DetailedState.DISCONNECTED) {
                            // connection lost dialog
                            showDialog(DIALOG_TIMEOUT_NOWIFI);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onInitUI() {
        super.onInitUI();
        // A Handler built without a Looper binds to the thread running onInitUI, and vfStop,
        // vfStart, updateRecordStatus, powerOff and disconnectHDMI all send through it, so they
        // need onInitUI to have run.
        cameraHandler = new MyHandler();

        btnMultiselDel = (ImageButton) findViewById(R.id.gal_mutisel);
        btnMultiselDel.setOnClickListener(this);
        btnShare = (ImageButton) findViewById(R.id.gal_share);
        btnShare.setOnClickListener(this);
        btnDownload = (ImageButton) findViewById(R.id.gal_download);
        btnDownload.setOnClickListener(this);
        btnMultiselAll = (Button) findViewById(R.id.gal_all);
        btnMultiselAll.setOnClickListener(this);

        // All four action buttons start hidden; setBtnMultiselDel is what later shows the delete
        // button.
        btnMultiselDel.setVisibility(View.INVISIBLE);
        btnDownload.setVisibility(View.INVISIBLE);
        btnShare.setVisibility(View.INVISIBLE);
        btnMultiselAll.setVisibility(View.INVISIBLE);

        if (!json.isConnected()) {
            btnMultiselDel.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.INVISIBLE);
        }

        // Clears any download flag and cancel request left from an earlier screen, so this one
        // starts idle.
        app.setFileDownloading(false);
        json.setCancelDownload(JsonProtocol.DOWNLOAD_IDLE);
    }

    /**
     * Shows the delete button only when enable is true and the protocol is connected; while
     * disconnected, it stays hidden whatever enable is.
     */
    public void setBtnMultiselDel(boolean enable) {
        if (!json.isConnected()) {
            btnMultiselDel.setVisibility(View.INVISIBLE);
            return;
        }

        if (enable)
            btnMultiselDel.setVisibility(View.VISIBLE);
        else
            btnMultiselDel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInitOrientationUI(Configuration newConfig) {
    }

    /**
     * Supplies the delete-dialog text; onPrepareDialog calls it on every show, so the text follows
     * the current selection.
     */
    protected abstract String getDeleteMsg();

    protected abstract String getDownloadMsg();

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass gets the first chance, so if it returns a dialog for 0, 1 or 2, that
        // dialog is used instead of the ones below. Any other id that it does not handle throws
        // IllegalArgumentException.
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) {
                case DIALOG_DELETE:
                    deleteDialog = true;
                    d = createDialog(getDeleteMsg(), R.string.gallery_delete, R.string.gallery_cancel);
                    break;
                case DIALOG_FAILED:
                    connectFailedDialog = true;
                    d = createDialog(getString(R.string.dialog_failed), R.string.dialog_reconnect, R.string.gallery_cancel);
                    break;
                case DIALOG_DOWNLOAD:
                    downloadDialog = true;
                    d = createDialog(getDownloadMsg(), R.string.gallery_download, R.string.gallery_cancel);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Unlike onCreateDialog, which runs once per id, this runs on every show, so the
        // open-dialog flag and the message are set again each time. The confirm and cancel buttons
        // are then tagged "confirm" and "cancel" so click handling can tell them apart.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_DELETE:
                deleteDialog = true;
                ((TextView) dialog.findViewById(R.id.dialog_msg)).setText(getDeleteMsg());
                btnConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
                btnConfirm.setTag("confirm");
                btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
                btnCancel.setTag("cancel");
                break;
            case DIALOG_FAILED:
                connectFailedDialog = true;
                break;
            case DIALOG_DOWNLOAD:
                downloadDialog = true;
                ((TextView) dialog.findViewById(R.id.dialog_msg)).setText(getDownloadMsg());
                btnConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
                btnConfirm.setTag("confirm");
                btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
                btnCancel.setTag("cancel");
                break;
        }
    }

    /**
     * setup download info for downloadNext();
     */
    void setupDownload(JsonProtocol.ImageRef[] imgRefs) {
        // Resets everything downloadNext and handleDownloaded rely on. The array is kept by
        // reference, and the app is marked as downloading until handleDownloaded or a lack of
        // space clears the mark.
        submitMediaScan.clear();
        app.setFileDownloading(true);
        curDownload = 0;
        downloadCount = 0;
        downloadList = imgRefs;
    }

    int getDownloadStatus() {
        int percent = 0;
        if (downloadList != null) {
            if (curDownload > 0) {
                JsonProtocol.ImageRef imageRef = downloadList[curDownload - 1];
                // Percent of the current entry, the one downloadNext took last (it has already
                // moved the index on), for example 512 of 2048 bytes gives 25. It returns 0 when
                // no list is set or no entry has been taken.
                percent = (int) (imageRef.getDownloadSize() * 100 / imageRef.getSize());
            }
        }
        return percent;
    }

    /**
     * download next image in the downloadList.
     * 
     * @return true if an entry of the list was handled, false if none is left.
     */
    boolean downloadNext() {
        // With no list set, or once every entry has been taken, it returns false; for example,
        // with 3 entries, calls one to three return true and the fourth returns false.
        if (downloadList != null) {
            if (curDownload == downloadList.length)
                return false;
            ImageLoaderTask.Options options = new ImageLoaderTask.Options(3);
            options.cameraImageRef = downloadList[curDownload];
            options.cameraAct = this;
            options.cameraListener = this;
            options.pureDownload = true;
            options.moveCache = true;
            options.json = json;
            // The task gets the cache path as its source and the DCIM path as a second file; the
            // date comes from the same cache path, resolved again.
            options.srcFile = CameraViewerApplication.getCacheSourceFile(downloadList[curDownload], false);
            options.cameraSecFile = CameraViewerApplication.getDcimSourceFile(downloadList[curDownload], false);
            File dateFile = CameraViewerApplication.getCacheSourceFile(downloadList[curDownload], false);
            options.date = CameraViewerApplication.getCacheDate(dateFile);
            options.cameraImageRef.isImage();
            ImageLoaderTask loader = new ImageLoaderTask(options, this);
            // There are three outcomes: start the task and record its path; stop for lack of space
            // by clearing the download flag, closing the progress bar and telling the user; or,
            // when the task should not run, call onImageDisplayed(null) directly, so the listener
            // hears about this entry without a task.
            if (loader.shouldExecute()) {
                if (loader.hasEnoughSpace()) {
                    loader.execute();
                    downloadCount++;
                    submitMediaScan.add(loader.getOptions().srcFile.getAbsolutePath());
                } else {
                    app.setFileDownloading(false);
                    // downloading progress dialog
                    dismissDialog(DIALOG_PROGRESS_BAR);
                    showInfoButton(R.string.dialog_not_enough_space);
                }
            } else {
                onImageDisplayed(null);
            }
            // The index advances in all three branches, which is why getDownloadStatus reads entry
            // curDownload - 1, and it also advances in the out-of-space branch, which still
            // returns true.
            curDownload++;
            return true;
        }
        return false;
    }

    void handleDownloaded(final String msg) {
        // The download flag is cleared on the calling thread at once. The scan, dialog dismissal
        // and message are posted to the UI thread, and the collected path list is copied into an
        // array for scanFile.
        app.setFileDownloading(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String submitMedia[] = new String[submitMediaScan.size()];
                submitMediaScan.toArray(submitMedia);
                MediaScannerConnection.scanFile(GalleryImageBaseActivity.this, submitMedia, null, null);
                dismissDialog(DIALOG_PROGRESS_BAR);
                showInfoButton(msg);
            }
        });
    }

    void handleDownloaded(final String msg, final View.OnClickListener okListener) {
        app.setFileDownloading(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String submitMedia[] = new String[submitMediaScan.size()];
                submitMediaScan.toArray(submitMedia);
                MediaScannerConnection.scanFile(GalleryImageBaseActivity.this, submitMedia, null, null);
                dismissDialog(DIALOG_PROGRESS_BAR);
                showInfoButton(msg, okListener);
                // After the scan, a share that was waiting on this download moves on to
                // SHARE_DOWNLOADED; any other share state is left unchanged.
                if (shareState == SHARE_DOWNLOADING) {
                    shareState = SHARE_DOWNLOADED;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both branches pass the click to the superclass; only while the watchdog has not timed
        // out does a cancel button also close one of this class's dialogs.
        if (watchdogTimedOut.get()) {
            super.onClick(v);
        } else {
            super.onClick(v);
            if (isCancelButton(v)) {
                // Only the first set flag is handled, in the order delete, download, reconnect.
                // Cancelling the download also returns shareState to idle, since a share waits on
                // that download.
                if (deleteDialog) {
                    dismissDialog(DIALOG_DELETE);
                    deleteDialog = false;
                } else if (downloadDialog) {
                    dismissDialog(DIALOG_DOWNLOAD);
                    downloadDialog = false;
                    shareState = SHARE_IDLE;
                } else if (connectFailedDialog) {
                    dismissDialog(DIALOG_FAILED);
                    connectFailedDialog = false;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An unfinished download is asked to cancel and its progress bar closed, because the
        // activity is leaving the screen.
        if (app.isFileDownloading()) {
            json.setCancelDownload(JsonProtocol.DOWNLOAD_CANCELING);
            dismissDialog(DIALOG_PROGRESS_BAR);
        }
        // Undoes the receiver and event-listener registration made in onResume.
        unregisterReceiver(wifiChangeReceiver);
        json.removeEventListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered even when the activity finishes here, which keeps the
        // unregisterReceiver call in onPause matched.
        json.setEventListener(this);
        if (CameraViewerApplication.getInstance().isExiting()) {
            Log.i("GalleryImageBaseActivity", "onResume: " + CameraViewerApplication.getInstance().isExiting());
            finish();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a GalleryActivity instance, and only when Config.NO_STREAMING is set, shuts the
        // protocol down as it is destroyed.
        if (this instanceof GalleryActivity && Config.NO_STREAMING)
            json.exit(this, null, toRestart());
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        // Only a connect success needs action, namely closing the progress dialog; other ids are
        // ignored.
        switch (id) {
            case ProtocolTask.ID_CONNECT:
                // exiting progress dialog
                dismissDialog(DIALOG_PROGRESS);
                break;
        }
    }

    @Override
    public void onFailed(int type, int id, String failure) {
        // Both a connect failure and a config failure lead to DIALOG_FAILED, whose confirm button
        // offers a reconnect.
        switch (id) {
            case ProtocolTask.ID_CONNECT:
            case ProtocolTask.ID_CONFIG:
                // dismissDialog throws IllegalArgumentException if DIALOG_PROGRESS was never
                // shown, so failure handling still reaches the reconnect dialog.
                try {
                    dismissDialog(DIALOG_PROGRESS);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                showDialog(DIALOG_FAILED);
                break;
        }
    }

    /**
     * The protocol callbacks left empty here need no action in this class; subclasses can override
     * them.
     */
    @Override
    public void updateStorage(long freeImgs, long freeKb, int freeRecordingTime) {

    }

    @Override
    public void formatted() {

    }

    @Override
    public void timeout() {
        Log.i("GalleryImageBaseActivity", "timeout ");
        showDialog(DIALOG_TIMEOUT_NOWIFI);
    }

    @Override
    public void captureComplete() {
    }

    @Override
    public void folderAdded() {
    }

    @Override
    public void fileAdded() {

    }

    @Override
    public void fileDeleted(String parent) {

    }

    @Override
    public void unknown() {

    }

    @Override
    public void recordingStopped() {
    }

    @Override
    public void updateStorageStatus(boolean storageAvailable) {
        // Kept in the application's shared state, so other screens read the same value.
        app.storageAvailable.set(storageAvailable);
    }

    @Override
    public void cardInfo(long type, final int data) {
        // The long type code is cast to int to switch on it. Battery is stored without any UI,
        // while card in, card out and card error show a message posted to the UI thread. An
        // app-exit code marks the app as exiting and finishes at once.
        switch ((int) type) {
            case JsonProtocol.PARAM_BATTERY:
                app.battery.set(data);
                break;
            case JsonProtocol.PARAM_CARD_IN:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.cardOut.set(false);
                        showInfoButton(R.string.dialog_card_inserted);
                    }
                });
                break;
            case JsonProtocol.PARAM_CARD_OUT:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.cardOut.set(true);
                        showInfoButton(R.string.dialog_card_removed);
                    }
                });
                break;
            case JsonProtocol.PARAM_APP_EXIT:
                app.setExiting(true);
                finish();
                break;
            case JsonProtocol.PARAM_CARD_ERROR:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInfoButton(R.string.dialog_card_error);
                    }
                });
                // The error flag is set on the calling thread, while the message is posted to the
                // UI thread.
                app.cardError.set(true);
                break;
        }
    }

    @Override
    public void vfStop(String appStatus) {
        Message m = new Message();
        m.what = STOP_VF;
        m.obj = appStatus;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void vfStart() {
        Message m = new Message();
        m.what = START_VF;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void updateRecordStatus(boolean isRecord, String appStatus) {
        Message m = new Message();
        m.what = UPDATE_RECORD_STATUS;
        Bundle bundle = new Bundle();
        bundle.putBoolean("recording", isRecord);
        bundle.putString("appStatus", appStatus);
        m.setData(bundle);
        // The default mode is set here on the calling thread and again when the handler processes
        // the message.
        if (isRecord) {
            json.setDefaultMode("record");
        } else {
            json.setDefaultMode("vf");
        }
        cameraHandler.sendMessage(m);
    }

    @Override
    public void powerOff() {
        Message m = new Message();
        m.what = POWER_OFF;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void disconnectHDMI() {
        Message m = new Message();
        m.what = DISCONNECT_HDMI;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void showZoomInfo(String info) {
    }

    /**
     * Only a move from IDLE to DOWNLOADING advances the state, and SHARE_DOWNLOADED is always
     * accepted. Any other request resets it; for example, asking for DOWNLOADING while already
     * DOWNLOADED gives IDLE.
     */
    protected synchronized void setShareState(int state) {
        if (state == SHARE_DOWNLOADING && shareState == SHARE_IDLE) {
            shareState++;
        } else if (state == SHARE_DOWNLOADED) {
            shareState = SHARE_DOWNLOADED;
        } else {
            shareState = SHARE_IDLE;
        }
    }

    protected synchronized int getShareState() {
        return shareState;
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POWER_OFF:
                    GalleryImageBaseActivity.this.showDialog(DIALOG_TIMEOUT_NOWIFI);
                    break;
                case DISCONNECT_HDMI:
                    handleHDMIDisconnect();
                    break;
                case UPDATE_RECORD_STATUS:
                    // A message without the key counts as not recording.
                    boolean isRecording = msg.getData().getBoolean("recording", false);
                    // When recording starts, the view-finder flow is restarted, any stop dialog is
                    // closed and the default mode becomes record.
                    if (isRecording) {
                        GalleryImageBaseActivity.this.json.handleVfStart(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this, false);
                        if (vfStopDialog != null) {
                            vfStopDialog.dismiss();
                        }
                        GalleryImageBaseActivity.this.json.setDefaultMode("record");
                    } else {
                        GalleryImageBaseActivity.this.json.setDefaultMode("vf");
                        // With the stop dialog enabled, an "idle" or "pb" status shows a dialog
                        // that cannot be cancelled and offers recovery, while any other status
                        // locks the UI. Without it, the view finder restarts directly unless
                        // Config.SEAGULL_HANDLE_VF_FLOW is set.
                        if (Config.RECORD_STOP_DIALOG_SUPPORT) {
                            String appStatus = msg.getData().getString("appStatus");
                            if (appStatus.equals("idle") || appStatus.equals("pb")) {
                                vfStopDialog = new AlertDialog.Builder(GalleryImageBaseActivity.this).setPositiveButton(R.string.recovery, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        GalleryImageBaseActivity.this.json.handleVfStart(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this, false);
                                    }
                                }).setTitle(R.string.title_vfstop).setMessage(R.string.dialog_vfstop).setCancelable(false).create();
                                vfStopDialog.show();
                            } else {
                                CameraViewerApplication.getInstance().setLockUI(app.LOCK_VFSTART);
                            }
                        } else if (!Config.SEAGULL_HANDLE_VF_FLOW) {
                            GalleryImageBaseActivity.this.json.handleVfStart(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this, false);
                        }
                    }
                    break;
                case STOP_VF:
                    String appStatus = (String) msg.obj;
                    // Config values are refreshed first. Unlike the record-status path, the
                    // idle/pb choice here does not depend on RECORD_STOP_DIALOG_SUPPORT.
                    GalleryImageBaseActivity.this.json.updateConfigValue(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this);
                    if (appStatus.equals("idle") || appStatus.equals("pb")) {
                        vfStopDialog = new AlertDialog.Builder(GalleryImageBaseActivity.this).setPositiveButton(R.string.recovery, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                GalleryImageBaseActivity.this.json.handleVfStart(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this, false);
                            }
                        }).setTitle(R.string.title_vfstop).setMessage(R.string.dialog_vfstop).setCancelable(false).create();
                        vfStopDialog.show();
                    } else {
                        CameraViewerApplication.getInstance().setLockUI(app.LOCK_VFSTART);
                    }
                    break;
                case START_VF:
                    GalleryImageBaseActivity.this.json.handleVfStart(GalleryImageBaseActivity.this, GalleryImageBaseActivity.this, false);
                    if (vfStopDialog != null) {
                        vfStopDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Shows the HDMI-disconnect message with a button that ends the app.
     */
    public void handleHDMIDisconnect()
    {
        String msg = getString(R.string.disconnect_hdmi);
        showInfoButton(msg, disconnectHdmiListener);
    }

    final View.OnClickListener disconnectHdmiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button is recognised either as the btnInvalidOk field or by its "btnInvalidOk"
            // tag; any other click leaves the dialog open.
            if (v == btnInvalidOk||(v.getTag()!= null && v.getTag().equals("btnInvalidOk"))) {
                dismissDialog(DIALOG_INFO);
                app.setExiting(true);
                finish();
            }
        }

    };
}
