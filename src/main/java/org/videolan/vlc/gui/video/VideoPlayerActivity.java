/*
 * Adds the camera's live stream to the offline camera-control screen. onInitUI takes the shared
 * RtspProtocol and JsonProtocol and hooks the player surface. Each resume binds the player service
 * and calls startStream, which restarts playback when live view is on and schedules streamCheck.
 * Pause cancels the check and pauses the player. streamFailed, kept by the base class, lets
 * streamLost show its dialog only once, until Reconnect clears it. A live-view setting change goes
 * through setIsSetting and then setSettingItemPos, which records which setting stopped the stream
 * and sends the chosen option to the camera.
 */
package org.videolan.vlc.gui.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.ctrl.RtspProtocol;

/**
 * The camera-control screen of VideoOfflineActivity over the camera's live stream. The stream is
 * (re)started on every resume and paused on pause. While live view is on, a stream that stops
 * playing without a setting change having stopped it counts as lost: the stream-lost dialog shows,
 * and its Reconnect button restarts the stream.
 */
public class VideoPlayerActivity extends VideoOfflineActivity implements SurfaceHolder.Callback {
    /**
     * Dialog id for the reset-to-defaults confirmation. Other ids fall through to the base class,
     * so this value must not match one of the base class's ids.
     */
    public static final int DIALOG_DEFAULT_SETTING = 3;
    /** Time the player has to start (RtspProtocol.restart reconnects after 1 s) before it is checked. */
    private static final long STREAM_START_MS = 3000, STREAM_CHECK_MS = 1000;

    private RtspProtocol rtsp;
    private JsonProtocol json;
    private View noLiveStream;
    /** The live-view setting the stream was stopped for. */
    private int liveSetting;
    /**
     * Set each time the default-setting dialog is prepared and cleared once one of its buttons is
     * handled. While it is false, onClick leaves confirm and cancel clicks to the base class.
     */
    private boolean defaultSettingDialog;
    /**
     * Created on the main thread with that thread's looper, so streamCheck runs on the UI thread
     * and may change views.
     */
    private final Handler streamHandler = new Handler();

    /**
     * Each run posts itself again. One post from startStream therefore keeps a check running until
     * onPause or the next startStream removes it. For example, if the stream starts at t=0 ms, the
     * checks run at 3000, 4000, 5000 ms and so on.
     */
    private final Runnable streamCheck = new Runnable() {
        @Override
        public void run() {
            if (json.isLiveView()) {
                if (rtsp.isPlaying()) {
                    // Once the stream plays again, the recorded setting is cleared, so a later
                    // stop counts as a loss.
                    liveSetting = 0;
                    noLiveStream.setVisibility(View.GONE);
                } else if (liveSetting == 0 && !streamFailed.get()) {
                    streamLost();
                }
            }
            // The check is posted again even when live view is off, so checking picks up again
            // once live view is turned back on.
            streamHandler.postDelayed(this, STREAM_CHECK_MS);
        }
    };

    @Override
    public void onInitUI() {
        super.onInitUI();
        rtsp = CameraViewerApplication.getInstance().getRtspProtocol();
        json = CameraViewerApplication.getInstance().getJsonProtocol();
        noLiveStream = findViewById(R.id.no_live_stream);
        ((SurfaceView) findViewById(R.id.player_surface)).getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen that is already finishing starts neither the stream nor the check.
        if (isFinishing())
            return;
        rtsp.bindService(this, this);
        startStream();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The check is cancelled before the pause, so the paused player is not reported as a lost
        // stream while the screen is hidden.
        streamHandler.removeCallbacks(streamCheck);
        if (rtsp.getLibVlc() != null)
            rtsp.pause();
    }

    private void startStream() {
        // Playback restarts only in live view. The check is scheduled either way.
        if (json.isLiveView())
            rtsp.restart(this, this, this);
        // The pending check is removed before posting, so at most one stays queued, even when
        // Reconnect calls this again.
        streamHandler.removeCallbacks(streamCheck);
        streamHandler.postDelayed(streamCheck, STREAM_START_MS);
    }

    private void streamLost() {
        // Both the periodic check and onFailed can get here. getAndSet lets only the first call
        // through; later calls do nothing until Reconnect clears the flag.
        if (isFinishing() || streamFailed.getAndSet(true))
            return;
        ((TextView) noLiveStream).setText(R.string.stream_failed);
        noLiveStream.setVisibility(View.VISIBLE);
        showDialog(DIALOG_STREAMING_LOST);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (rtsp.getLibVlc() != null)
            rtsp.attachSurface(holder.getSurface(), this, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        rtsp.detachSurface();
    }

    @Override
    public void onClick(View v) {
        // Reconnect is handled only while a loss is flagged and the watchdog has not timed out. In
        // that case the dialog closes, the flag is cleared, and the stream and its check start
        // again. In any other case the click goes on to the checks below.
        if (streamFailed.get() && "btnReconnect".equals(v.getTag()) && !watchdogTimedOut.get()) {
            dismissDialog(DIALOG_STREAMING_LOST);
            streamFailed.set(false);
            startStream();
        } else if (defaultSettingDialog && (isConfirmButton(v) || isCancelButton(v))) {
            dismissDialog(DIALOG_DEFAULT_SETTING);
            defaultSettingDialog = false;
            // Only confirm resets the camera, keeping the current live-view state. The outcome
            // comes back to onSucceeded as ID_DEFAULT_SETTING. Cancel just closes the dialog.
            if (isConfirmButton(v)) {
                showProgressDialog(R.string.stream_error_capturing_capture, false);
                json.resetDevice(this, this, json.isLiveView());
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DEFAULT_SETTING)
            return createDialog(getString(R.string.default_setting_desc), R.string.default_setting_confirm,
                    R.string.gallery_cancel);
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the flag is set for each showing, not just
        // the first.
        if (id == DIALOG_DEFAULT_SETTING)
            defaultSettingDialog = true;
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void setIsSetting(int isSetting) {
        super.setIsSetting(isSetting);
        // A nonzero value keeps streamCheck from treating the stop that follows as a lost stream.
        liveSetting = isSetting;
    }

    /**
     * Called by a settings row in live view once it has stopped the stream for its setting: the
     * option is sent to the camera, which then plays the stream again.
     */
    public void setSettingItemPos(int pos) {
        showProgressDialog(R.string.stream_error_capturing_capture);
        // The setting recorded by setIsSetting picks which JsonProtocol setter receives pos. A
        // value with no case here sends nothing to the camera.
        switch (liveSetting) {
            case Setting.VIDEO_WDR:            json.setVideoWDR(this, pos, true);            break;
            case Setting.VIDEO_STAMP:          json.setVideoStamp(this, pos, true);          break;
            case Setting.VIDEO_QUALITY:        json.setVideoQuality(this, pos, true);        break;
            case Setting.PHOTO_QUALITY:        json.setPhotoQuality(this, pos, true);        break;
            case Setting.PHOTO_STAMP:          json.setPhotoStamp(this, pos, true);          break;
            case Setting.CAPTURE_MODE:         json.setCaptureMode(this, pos, true);         break;
            case Setting.MICROPHONE:           json.setMicrophone(this, pos, true);          break;
            case Setting.LANGUAGE:             json.setLanguage(this, pos, true);            break;
            case Setting.VIDEO_STAMP_DATE:     json.setVideoStampDate(this, pos, true);      break;
            case Setting.VIDEO_STAMP_TIME:     json.setVideoStampTime(this, pos, true);      break;
            case Setting.VIDEO_STAMP_DRIVERID: json.setVideoStampDriverId(this, pos, true);  break;
            case Setting.PHOTO_STAMP_DATE:     json.setPhotoStampDate(this, pos, true);      break;
            case Setting.PHOTO_STAMP_TIME:     json.setPhotoStampTime(this, pos, true);      break;
            case Setting.PHOTO_STAMP_DRIVERID: json.setPhotoStampDriverId(this, pos, true);  break;
        }
    }

    /**
     * The camera's station mode: the network it joins (SSID and password, as JsonProtocol read them
     * from wifi.conf) is asked for, written to the new wifi.conf and uploaded to the camera.
     */
    public void showWifiDialog() {
        final EditText ssid = new EditText(this), password = new EditText(this);
        ssid.setHint(R.string.wifi_sta_ssid);
        // Both fields start from the static station values that JsonProtocol holds.
        ssid.setText(JsonProtocol.wifiStaSSid);
        password.setHint(R.string.wifi_password);
        password.setText(JsonProtocol.wifiStaPassword);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(ssid);
        fields.addView(password);
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.wifi_config)
                .setView(fields).setNegativeButton(R.string.gallery_cancel, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A return value of 0 from setWifiSettings leads to uploading the new
                        // wifi.conf file, with 60000 as the final argument. Any other value shows
                        // dialog_failed. updateSettings runs in both cases.
                        if (json.setWifiSettings("sta", ssid.getText().toString(), password.getText().toString()) == 0)
                            json.uploadFile(VideoPlayerActivity.this, VideoPlayerActivity.this, VideoPlayerActivity.this,
                                    CameraViewerApplication.getNewWifiConfFile(), true, 60000);
                        else
                            showInfoButton(R.string.dialog_failed);
                        updateSettings();
                    }
                }).show();
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        super.onSucceeded(type, id, result);
        // The reset's result is cast to Integer. A value of 0 or more gives the complete toast,
        // and a negative value gives the error toast.
        if (type == TYPE_PTP && id == ProtocolTask.ID_DEFAULT_SETTING) {
            dismissDialog(DIALOG_PROGRESS);
            Toast.makeText(this, (Integer) result >= 0 ? R.string.stream_set_complete : R.string.stream_set_error,
                    Toast.LENGTH_LONG).show();
            updateSettings();
        }
    }

    /**
     * A failed RTSP task means the stream is lost.
     */
    @Override
    public void onFailed(int type, int id, String failureCode) {
        // streamLost changes views, so a failed RTSP task runs it on the UI thread. Failures of
        // other task types go to the base class.
        if (type == TYPE_RTSP)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    streamLost();
                }
            });
        else
            super.onFailed(type, id, failureCode);
    }
}
