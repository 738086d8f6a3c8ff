/*
 * Drives the control screen for a camera reached through the shared JsonProtocol object, showing
 * either video-recording or photo-capture controls and sending mode, configuration, capture and
 * recording commands. Results come back through onSucceeded and onFailed. Camera events such as
 * updateRecordStatus, vfStop and vfStart become messages for cameraHandler, which also runs the
 * 400 ms recording animations. Recording and capture state is held in static fields, so it carries
 * over to a new instance of the activity. onActivityCreate may send the user back to the starter
 * screen, onInitUI wires views and protocols, onResume registers receivers and polling, and
 * onPause and onDestroy undo that work.
 */
package org.videolan.vlc.gui.video;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.cameraviewer.CameraApplication;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.cameraviewer.StarterActivity;
import com.zenlavik.config.Config;
import com.zenlavik.config.VersionManager;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.ctrl.RtspProtocol;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.Util;
import org.videolan.vlc.gui.AdvFuncDialog;

/**
 * Registers itself as the JsonProtocol event listener in onResume and clears that in onDestroy. It
 * is also the AnimationListener of the cover fade-out, though its animation callbacks do nothing.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoOfflineActivity extends ExtendedActivity implements Animation.AnimationListener,
        JsonProtocol.EventListener {
    public final static String TAG = "VLC/VideoOfflineActivity";

    /**
     * Dialog ids for showDialog. DIALOG_STREAMING_LOST sets streamFailed and builds a reconnect
     * dialog. DIALOG_FORMAT asks the user to confirm formatting the card, and onPrepareDialog arms
     * formatDialog so that the next click is read as the answer.
     */
    public static final int DIALOG_STREAMING_LOST = 1;
    public static final int DIALOG_FORMAT = 2;

    /**
     * Handle returned by json.traverseFolders on the first resume. exit cancels both its future
     * and its file walker, then drops the reference so a second exit does not cancel them again.
     */
    private JsonProtocol.WalkerHolder walker;

    /**
     * Stays null when onActivityCreate sends the user back to the starter screen. The registered
     * flag makes onPause unregister it only after onResume has registered it, and only once per
     * resume.
     */
    private BroadcastReceiver wifiChangeReceiver;

    /**
     * Created in legacyInit. Every message code below is dispatched in MyHandler.handleMessage, so
     * the codes only need to be distinct from each other within this handler.
     */
    private MyHandler cameraHandler;

    private final static int UPDATE_CAMERA_CAPTURE_SUCCESS = 1;


    // For camera mode
    private ImageView mvCameraWifi;
    /**
     * View references found in onInitUI. They are null when the inflated layout has no
     * camera_flash_sel, because that path finishes the activity before looking the others up.
     */
    private View mvFlashContainer, mvCameraTimerContainer, mvCameraResContainer;
    private Button mvFlashSel, mvFlashOff, mvFlashRedeye, mvFlashOn, mvFlashAuto, mvCameraTimer, mvCameraRes;
    private TextView mvCameraTimerSetting, mvCameraResSetting, mvCameraResSettingSize, mvCameraResSpace;
    private ImageView mvCameraAwb, mvCameraBurst, mvCameraSetting, mvCameraHdr;
    private View mvCameraZoom, mvCameraZoomOut, mvCameraZoomIn;
    private SeekBar mvCameraZoomStatus;
    private Button mvCameraTimelapse;
    private TextView mvCameraTimelapseSetting;
    private ImageView mvGallery;
    private Button mvPerform, mvRecorder, mvCamera;
    private ImageView mvBattery, mvRecAni;
    private RelativeLayout relCtrl;
    /**
     * formatDialog routes the next click to the format answer. flashToggle tracks whether the
     * flash option buttons are expanded. waitForVideo blocks gallery and perform presses while
     * set. registered mirrors wifiChangeReceiver registration.
     */
    private boolean formatDialog, flashToggle, waitForVideo, registered;
    /**
     * Timestamps in milliseconds. lastToast throttles repeated error toasts to one per 2 s.
     * lastRecordStop blocks restarting a recording or opening the gallery for 1.5 s after a stop.
     */
    private long lastBack, lastToast, lastRecordStop;
    /**
     * Elapsed recording time in milliseconds shown by updateRecordingTime. Because it is static, a
     * new instance resumes counting from the old value until startRecordingTime(false) zeroes it
     * or the camera's reported time replaces it.
     */
    private static long recTime = 0;

    /**
     * start() launches this activity only while this is null, and onDestroy clears it.
     */
    private static View lyCameraView = null;
    /**
     * Static so that a recreated instance sees whether a capture is in flight and which control
     * set (video or photo) was last active.
     */
    private static boolean isCapturing = false, isVideoMode = true;
    /**
     * Photo-side mode, derived from the camera's capture mode and photo timelapse setting in
     * setupCameraControls, onInitUI and onSucceeded. Only NORMAL and TIMELAPSE have perform-button
     * actions in onClick.
     */
    private final static int CAPTURE_MODE_BURST = 1;
    private final static int CAPTURE_MODE_NORMAL = 0;
    private final static int CAPTURE_MODE_TIMELAPSE = 2;
    private static int captureMode = CAPTURE_MODE_NORMAL;
    /**
     * Video-side mode: TIMELAPSE whenever the camera's video timelapse setting is anything other
     * than "off". It decides which animation loop runs and which loop is removed on stop.
     */
    private final static int VIDEO_MODE_TIMELAPSE = 1;
    private final static int VIDEO_MODE_NORMAL = 0;
    private static int videoMode = VIDEO_MODE_NORMAL;
    /**
     * Marker for the setting change awaiting a reply. onSucceeded reads it to decide whether to
     * drop the cover or refresh the list, then resets it to SETTING_NONE.
     */
    private static int isSetting = VideoOfflineActivity.SETTING_NONE;

    /**
     * Atomic because onFailed checks and changes them from callbacks and re-checks on the UI
     * thread. isStoppingRecording is set between the stop command and its confirmation.
     */
    private static AtomicBoolean isRecording = new AtomicBoolean(), isStoppingRecording = new AtomicBoolean();
    /**
     * Set by exit and, in onDestroy, to isFinishing(). onActivityCreate uses it to refuse
     * restoring a saved instance after an exit.
     */
    private static boolean isExiting = false;
    /**
     * Handler message codes. STOP_ANIMATION and TIMELAPSE_ANIMATION repost themselves every 400
     * ms. STOP_VF, START_VF and UPDATE_RECORD_STATUS carry camera events onto the handler's
     * thread.
     */
    private static final int STOP_ANIMATION = 2;
    private static final int STOP_RTSP = 3;
    private static final int STOP_VF = 4;
    private static final int START_VF = 5;
    private static final int UPDATE_RECORD_STATUS = 6;
    private static final int TIMELAPSE_ANIMATION = 7;
    /**
     * Frame index of the recording animation. setupStopRecordingBtn and setupTimelapseAni reset it
     * to 0, and each tick advances it modulo 6.
     */
    private int recordAniState;
    /**
     * Last resolution or timelapse picker, kept so that a record-status update can dismiss it
     * before switching the UI.
     */
    private AlertDialog resBuilder;

    /**
     * View holder cached in each settings row's tag, so recycled rows skip the findViewById calls.
     */
    static class SettingHolder {
        TextView title, sub;
        Setting setting;
    }

    /**
     * Non-cancelable dialog shown when the camera reports that the viewfinder stopped. START_VF
     * dismisses it.
     */
    private AlertDialog vfStopDialog;

    private ListView settingScreen;
    private LayoutInflater inflater;

    /**
     * Decides whether this instance may run. A restored instance after an exit, or a launch before
     * the starter finished without a live connection, is sent back to the starter screen.
     * Otherwise the Wi-Fi receiver is built, to be registered in onResume.
     */
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        Log.w("VideoOfflineActivity", ">>> onActivityCreate: " + savedInstanceState + ", !StarterActivity.isInited()=" + !StarterActivity.isInited() + ", !CameraApplication.getInstance().getJsonProtocol().isConnected()=" + !CameraApplication.getInstance().getJsonProtocol().isConnected());
        CameraApplication.getInstance().addActivity(this);
        // Shutter repeat counts indexed by json.getBurst(), read when a normal photo is taken.
        burstAudioCount = getResources().getIntArray(R.array.burst_values);
        // The first test catches the process recreating this screen after an exit. The second test
        // catches a launch that skipped the starter while the control connection is down.
        if ((savedInstanceState != null && isExiting) || (!StarterActivity.isInited() && !CameraApplication.getInstance().getJsonProtocol().isConnected())) {
            startCleanActivity(VersionManager.getStarter());
            finish();
            // Left null here so that onPause does not try to unregister it.
            wifiChangeReceiver = null;
        } else
            wifiChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    final String action = intent.getAction();
                    // The connected extra defaults to false, so a broadcast without it is treated
                    // as a disconnect.
                    if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                        boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                        // A supplicant disconnect always raises DIALOG_TIMEOUT_NOWIFI before the detailed
                        // state is checked.
                        if (!connected)
                            showDialog(DIALOG_TIMEOUT_NOWIFI);
                        DetailedState state = WifiInfo
                                .getDetailedStateOf(intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED));
                        checkState(state);
                    } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                        // Logs the new supplicant state. This branch raises no dialog.
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        Log.e(getClass().getSimpleName(), state.name());
                        if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)
                                || intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) != WifiManager.ERROR_AUTHENTICATING) {
                            state.name().equals(SupplicantState.DISCONNECTED.name());
                        }
                    } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                        // Signal in dBm, defaulting to 0 when absent. A default of 0 maps to the
                        // strongest icon because 0 > -35.
                        int signal = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                        mvCameraWifi.setImageResource(getLevelDrawableId(signal));
                        mvCameraWifi.invalidate();
                    }
                }

                // Maps a detailed Wi-Fi state to DIALOG_TIMEOUT_NOWIFI. Scanning, connecting, disconnecting
                // and disconnected raise it; obtaining an address and connected only log.
                private void checkState(DetailedState aState) {
                    if (aState == DetailedState.SCANNING) {
                        Log.e("wifiSupplicanState", "SCANNING");
                        showDialog(DIALOG_TIMEOUT_NOWIFI);
                    } else if (aState == DetailedState.CONNECTING) {
                        Log.e("wifiSupplicanState", "CONNECTING");
                        showDialog(DIALOG_TIMEOUT_NOWIFI);
                    } else if (aState == DetailedState.OBTAINING_IPADDR) {
                        Log.e("wifiSupplicanState", "OBTAINING_IPADDR");
                    } else if (aState == DetailedState.CONNECTED) {
                        Log.e("wifiSupplicanState", "CONNECTED");
                    } else if (aState == DetailedState.DISCONNECTING) {
                        Log.e("wifiSupplicanState", "DISCONNECTING");
                        showDialog(DIALOG_TIMEOUT_NOWIFI);
                    } else if (aState == DetailedState.DISCONNECTED) {
                        showDialog(DIALOG_TIMEOUT_NOWIFI);
                    }
                }
            };
    }

    @Override
    public void onInitUI() {
        // The base class runs first, then legacyInit, which must come before showCurrentDateTime
        // and initSetting because it fills the time views and the json reference they use.
        super.onInitUI();
        legacyInit();

        hideActionBar();
        showCurrentDateTime(true);

        // If a sound cannot be loaded, its field stays null and only the stack trace is printed.
        try {
            mShutter = MediaPlayer.create(this, R.raw.shutter1);
            mRecStop = MediaPlayer.create(this, R.raw.rec_stop);
            mRecStart = MediaPlayer.create(this, R.raw.rec_start);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        mvCameraWifi = (ImageView) findViewById(R.id.camera_wifi);
        mvFlashContainer = findViewById(R.id.camera_flash_container);
        mvFlashSel = (Button) findViewById(R.id.camera_flash_sel);
        // A layout without the flash selector cannot host the camera controls, so the activity
        // restarts from the starter screen and the remaining lookups are skipped.
        if (mvFlashSel == null) {
            startCleanActivity(VersionManager.getStarter());
            finish();
        } else {
            mvFlashSel.setOnClickListener(this);
            mvFlashOff = (Button) findViewById(R.id.camera_flash_off);
            mvFlashOff.setOnClickListener(this);
            mvFlashRedeye = (Button) findViewById(R.id.camera_flash_redeye);
            mvFlashRedeye.setOnClickListener(this);
            mvFlashOn = (Button) findViewById(R.id.camera_flash_on);
            mvFlashOn.setOnClickListener(this);
            mvFlashAuto = (Button) findViewById(R.id.camera_flash_auto);
            mvFlashAuto.setOnClickListener(this);
            mvCameraTimerContainer = findViewById(R.id.camera_timer_container);
            mvCameraTimer = (Button) findViewById(R.id.camera_timer);
            mvCameraTimer.setOnClickListener(this);
            mvCameraTimerSetting = (TextView) findViewById(R.id.camera_timer_setting);
            mvCameraResContainer = findViewById(R.id.camera_resolution_container);
            mvCameraHdr = (ImageView) findViewById(R.id.camera_hdr);
            mvCameraRes = (Button) findViewById(R.id.camera_resolution);
            mvCameraRes.setOnClickListener(this);
            mvCameraResSetting = (TextView) findViewById(R.id.camera_resolution_setting);
            mvCameraResSettingSize = (TextView) findViewById(R.id.camera_resolution_settingSize);
            mvCameraResSpace = (TextView) findViewById(R.id.camera_available_space);
            mvCameraAwb = (ImageView) findViewById(R.id.camera_awb);
            mvCameraBurst = (ImageView) findViewById(R.id.camera_burst);
            mvCameraSetting = (ImageView) findViewById(R.id.camera_setting);
            mvCameraSetting.setOnClickListener(this);
            // Builds the settings list from json capability checks, so json must already be set by
            // legacyInit.
            initSetting();
            mvCameraZoom = findViewById(R.id.camera_zoom);
            mvCameraZoomOut = findViewById(R.id.camera_zoom_out);
            mvCameraZoomOut.setOnClickListener(this);
            mvCameraZoomIn = findViewById(R.id.camera_zoom_in);
            mvCameraZoomIn.setOnClickListener(this);
            // init zoom status bar
            mvCameraZoomStatus = (SeekBar) findViewById(R.id.camera_zoom_status);
            // The seek bar only displays the zoom level. The zoom buttons drive it through the
            // values returned by json.
            mvCameraZoomStatus.setClickable(false);
            mvCameraTimelapse = (Button) findViewById(R.id.camera_timelapse);
            mvCameraTimelapse.setOnClickListener(this);
            mvCameraTimelapseSetting = (TextView) findViewById(R.id.camera_timelapse_value);
            // With Config.NO_GALLERY the button is hidden and gets no listener, and onClick also
            // returns early for it.
            mvGallery = (ImageButton) findViewById(R.id.camera_gallery);
            if (Config.NO_GALLERY)
                mvGallery.setVisibility(View.GONE);
            else
                mvGallery.setOnClickListener(this);
            mvPerform = (Button) findViewById(R.id.camera_perform);
            mvPerform.setOnClickListener(this);
            mvRecorder = (Button) findViewById(R.id.btn_recorder);
            mvRecorder.setOnClickListener(this);
            mvCamera = (Button) findViewById(R.id.btn_camera);
            mvCamera.setOnClickListener(this);

            mvBattery = (ImageView) findViewById(R.id.battery);
            mvRecAni = (ImageView) findViewById(R.id.recording_ani);

            relCtrl = (RelativeLayout) findViewById(R.id.stream_ctrl);
            // With Config.INIT_IN_START the connection was made earlier, so the UI is restored
            // from the mode the camera reported. Idle and any other mode open the video controls
            // without recording.
            if (Config.INIT_IN_START && json.getDefaultMode() != "-1") {
                if (json.getDefaultMode().equals("idle")) {
                    setupCameraControls(false, true);
                    switchToRecordingUI();
                } else if (json.getDefaultMode().equals("record")) {
                    // Same capture-mode rule as setupCameraControls: "precise quality cont." with
                    // timelapse "off" is burst, and with any other timelapse value it is photo
                    // timelapse.
                    if (json.supportPhotoTimelapse() && json.getCurrentCaptureMode().equals("precise quality cont.")) {
                        if (json.getCurrentPhotoTimelapse().equals("off")) {
                            captureMode = CAPTURE_MODE_BURST;
                        } else {
                            captureMode = CAPTURE_MODE_TIMELAPSE;
                        }
                    }
                    if (CAPTURE_MODE_TIMELAPSE == captureMode)
                        setupCameraControls(true, true);
                    else
                        setupCameraControls(false, true);
                    // switchToRecordingUI clears isRecording, so the recording flag, stop button
                    // and timer must be set after it, in this order.
                    switchToRecordingUI();
                    isRecording.set(true);
                    setupStopRecordingBtn();
                    startRecordingTime(true);
                } else {
                    setupCameraControls(false, true);
                    switchToRecordingUI();
                }
            }
            // Forces landscape, replacing the orientation legacyInit requested from preferences.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void legacyInit() {
        // The handler and the json and rtsp references are created here, before any view code that
        // posts messages or queries capabilities.
        cameraHandler = new MyHandler();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // On API 14 and later, each system UI visibility change re-stores the video size.
        // mUiVisibility starts at -1, so the first callback always counts as a change.
        if (Util.isICSOrLater())
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility != mUiVisibility) {
                                setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                                mUiVisibility = visibility;
                            }
                        }
                    });

        mBattery = (TextView) findViewById(R.id.player_overlay_battery);
        mRecordingTime = (TextView) findViewById(R.id.recording_time);
        mRecordingText = (TextView) findViewById(R.id.recording_text);
        mCurrentDate = (TextView) findViewById(R.id.current_date);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mNoLiveStream = (TextView) findViewById(R.id.no_live_stream);

        // Brightness
        mEnableBrightnessGesture = pref.getBoolean("enable_brightness_gesture", true);
        // Stored orientation preference, default string "4". The value 100 is special-cased on the
        // last line of this method to follow the current display rotation.
        mScreenOrientation = Integer.valueOf(pref.getString("screen_orientation_value", "4"));

        mSurface = (SurfaceView) findViewById(R.id.player_surface);
        mSurfaceHolder = mSurface.getHolder();
        // YV12 is used only on Gingerbread or later, RV16 selects RGB_565, and any other value
        // (including YV12 on older systems) selects RGBX_8888.
        String chroma = pref.getString("chroma_format", "");
        if (Util.isGingerbreadOrLater() && chroma.equals("YV12"))
            mSurfaceHolder.setFormat(ImageFormat.YV12);
        else if (chroma.equals("RV16")) {
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGB_565, info);
        } else {
            mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
        }
        // The callback only logs the format chosen; creating and destroying the surface trigger
        // nothing here.
        mSurfaceHolder.addCallback(mSurfaceCallback);

        mCover = findViewById(R.id.player_cover);
        mCapturingAni = (TextView) findViewById(R.id.cover_notice);

        // Clear the stored resume time
        SharedPreferences preferences = getSharedPreferences("VlcSharedPreferences", MODE_PRIVATE);
        // A stored resume time of -1 is written and committed at once, before any playback could
        // read it.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("VideoResumeTime", -1);
        editor.commit();

        // Battery monitoring
        {
            // Registered once per initialization and unregistered in onDestroy. The sleep action
            // finishes the activity.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction("org.videolan.vlc.SleepIntent");
            registerReceiver(mReceiver, filter);
        }

        // The RTSP helper is initialized on every setup. json is the application-wide protocol
        // instance, stored in a static field.
        rtsp = CameraViewerApplication.getInstance().getRtspProtocol();
        rtsp.init();
        json = CameraViewerApplication.getInstance().getJsonProtocol();
        // Without INIT_IN_START the connection is opened here, with this activity as both context
        // and listener.
        if (!Config.INIT_IN_START)
            json.connect(this, this, false, 1000);

        // Checked right after the connect call, so the message is shown if the connection is not
        // yet up at that point.
        if (!json.isConnected()) {
            mNoLiveStream.setText(R.string.no_connection);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 100 means "follow the display"; any other stored value is passed straight to the
        // platform.
        setRequestedOrientation(mScreenOrientation != 100 ? mScreenOrientation : getScreenOrientation());
    }

    /**
     * Maps RSSI in dBm to four icons using open thresholds. For example, -60 is not above -55 but
     * is above -75, so it gives wifi_2. Exactly -35 gives wifi_3, and anything at or below -75
     * gives wifi_1.
     */
    private int getLevelDrawableId(int signal) {
        if (signal > -35)
            return R.drawable.wifi_4;
        if (signal > -55)
            return R.drawable.wifi_3;
        if (signal > -75)
            return R.drawable.wifi_2;
        return R.drawable.wifi_1;

    }

    /**
     * Picks the layout from the application's version type. The car-DV type chooses by screen
     * size: 1920x1080 passes the first test, 720 wide by 1280 high matches the second, and 800x480
     * fails both and gets the 480dp layout. Unknown types fall back to the car-DV layout.
     */
    @Override
    protected int getContentLayout() {
        switch (app.getVersion()) {
            case Config.VERSION_STREAMING:
                return R.layout.act_stream;
            case Config.VERSION_CAMERA:
                return R.layout.act_camera;
            case Config.VERSION_CARDV:
                // Measured in pixels of the default display, so rotation changes which value is
                // width and which is height.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.d(TAG, "getContentLayout, heightPixels = " + metrics.heightPixels + ", widthPixels = "
                        + metrics.widthPixels);
                if (metrics.heightPixels > 480 && metrics.widthPixels > 800) {
                    Log.d(TAG, "getContentLayout, R.layout.act_cardv");
                    return R.layout.act_cardv_offline;
                } else if (metrics.heightPixels == 1280 && metrics.widthPixels == 720) {
                    Log.d(TAG, "getContentLayout, R.layout.act_cardv");
                    return R.layout.act_cardv_offline;
                } else {
                    Log.d(TAG, "getContentLayout, R.layout.act_cardv_480dp");
                    return R.layout.act_cardv_480dp_offline;
                }
        }
        return R.layout.act_cardv_offline;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Undoes the resume-time work. The receiver is unregistered only if it was registered, only
     * the animation loop for the current videoMode is cancelled (onResume re-posts it while
     * recording), and drawable callbacks are detached.
     */
    @Override
    public void onPause() {
        super.onPause();

        // registered is cleared before unregistering, so a second onPause without a resume skips
        // this block.
        if (wifiChangeReceiver != null && registered) {
            registered = false;
            unregisterReceiver(wifiChangeReceiver);
        }
        if (videoMode == VIDEO_MODE_NORMAL)
            cameraHandler.removeMessages(STOP_ANIMATION);
        else
            cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
        app.removeEventListener(this);

        recycleResource();
    }

    @Override
    public void onStop() {
        // The advanced-function dialog is destroyed on every stop; showAdvanceFunction creates a
        // new one on demand.
        super.onStop();
        if (mAdvFuncDialog != null)
            mAdvFuncDialog.destroyAdvFuncDialog();
    }

    /**
     * lastRun and running feed the relaunch guard in start(). Setting isExiting to isFinishing()
     * makes a later restore of a finished instance bounce to the starter screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        lastRun = System.currentTimeMillis();
        running = false;
        pref.edit().putLong("exit", System.currentTimeMillis()).commit();
        // Stops the 1 s recording tick and, outside timelapse modes, zeroes recTime.
        startRecordingTime(false);
        unregisterReceiver(mReceiver);
        lyCameraView = null;

        isExiting = isFinishing();

        // Detaches this activity from protocol events, then stops the event polling and battery
        // updates that onResume started.
        json.removeEventListener();
        recycleResource();
        showCurrentDateTime(false);

        json.stopCheckEvent();
        json.stopUpdateBattery();
    }

    /**
     * Back closes the settings panel first. During a capture it refuses with a toast. Otherwise it
     * leaves through exit(true), and it always returns true so the base class takes no further
     * action.
     */
    @Override
    public boolean onBack() {
        if (settingScreen.getVisibility() == View.VISIBLE) {
            settingScreen.setVisibility(View.GONE);
            hideActionBar();
        } else if (isCapturing) {
            Toast.makeText(this, R.string.stream_exit_wait, Toast.LENGTH_SHORT).show();
        } else if (isRecording.get()) {
                exit(true);
        } else {
            exit(true);
        }
        return true;
    }

    /**
     * Shorthand that always shows the exiting progress dialog.
     */
    private void exit(boolean properStop) {
        exit(properStop, true);
    }

    /**
     * Cancels the folder walk, drops queued tasks and, for a proper stop on a live connection,
     * asks the camera to go idle and then exit. Unless a restart is wanted, it arms one
     * KillThread. The static exitThread check keeps repeated calls from starting a second one.
     */
    private void exit(boolean properStop, boolean showDialog) {

        if (walker != null) {
            walker.future.cancel(true);
            walker.fileWalker.cancel();
            walker = null;
        }
        if (showDialog)
            showProgressDialog(R.string.stream_exiting, false);

        // Tasks are purged before the idle and exit commands are queued, so those two are not
        // discarded.
        app.purgeAllTasks();
        app.setProperStop(properStop);

        if (properStop && json.isConnected()) {
            json.setSwitchMode(this, this, "idle");
            json.exit(this, this, toRestart());
        }
        isExiting = true;
        if (!toRestart() && exitThread == null) {
            exitThread = new KillThread();
            exitThread.start();
        }
    }

    /**
     * Static so that the single kill timer is shared by every instance.
     */
    public static KillThread exitThread;

    /**
     * Runs UI work for protocol events on the thread that created it in legacyInit, and runs the
     * two self-reposting recording animations.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // With the complete-flow configuration, the cover is removed and isCapturing
                // cleared here. Otherwise onSucceeded does it when the capture task succeeds.
                case UPDATE_CAMERA_CAPTURE_SUCCESS:
                    if (Config.SEAGULL_CAPTURE_COMPLETE_FLOW) {
                        captureRecordStopAnimation();
                        isCapturing = false;
                    }
                    break;
                case STOP_ANIMATION:
                    // Dropping any pending tick first keeps exactly one animation loop alive even
                    // if a tick was posted twice.
                    removeMessages(STOP_ANIMATION);
                    // Prefix increment, then modulo. Starting from 0 the states run 1, 2, 3, 4, 5,
                    // 0, showing frames 4, 5, 4, 3, 2, 3, so one full cycle takes 2.4 s at 400 ms
                    // per tick.
                    recordAniState = ++recordAniState % 6;
                    switch (recordAniState) {
                        case 0:
                            mvPerform.setBackgroundResource(R.drawable.video3);
                            mvRecAni.setBackgroundResource(R.drawable.rec3);
                            break;
                        case 1:
                            mvPerform.setBackgroundResource(R.drawable.video4);
                            mvRecAni.setBackgroundResource(R.drawable.rec4);
                            break;
                        case 2:
                            mvPerform.setBackgroundResource(R.drawable.video5);
                            mvRecAni.setBackgroundResource(R.drawable.rec5);
                            break;
                        case 3:
                            mvPerform.setBackgroundResource(R.drawable.video4);
                            mvRecAni.setBackgroundResource(R.drawable.rec4);
                            break;
                        case 4:
                            mvPerform.setBackgroundResource(R.drawable.video3);
                            mvRecAni.setBackgroundResource(R.drawable.rec3);
                            break;
                        case 5:
                            mvPerform.setBackgroundResource(R.drawable.video2);
                            mvRecAni.setBackgroundResource(R.drawable.rec2);
                            break;
                        case 6:
                            mvPerform.setBackgroundResource(R.drawable.video1);
                            mvRecAni.setBackgroundResource(R.drawable.rec1);
                            break;
                        case 7:
                            mvPerform.setBackgroundResource(R.drawable.video2);
                            mvRecAni.setBackgroundResource(R.drawable.rec2);
                            break;
                    }
                    sendEmptyMessageDelayed(STOP_ANIMATION, 400);
                    break;
                case START_VF:
                    if (vfStopDialog != null)
                        vfStopDialog.dismiss();
                    break;
                case STOP_VF:
                    // Blocks the screen until the user asks for recovery, which calls
                    // json.handleVfStart. A later START_VF event dismisses it.
                    vfStopDialog = new AlertDialog.Builder(VideoOfflineActivity.this)
                            .setPositiveButton(R.string.recovery, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    json.handleVfStart(VideoOfflineActivity.this, VideoOfflineActivity.this, false);
                                }

                            }).setTitle(R.string.title_vfstop).setMessage(R.string.dialog_vfstop).setCancelable(false)
                            .create();
                    vfStopDialog.show();
                    break;
                case UPDATE_RECORD_STATUS: {
                    // Branches on the activity's own isRecording flag. When it is false, any open
                    // settings panel or picker is closed, the timer starts and the video UI is
                    // shown. setRecordingUI must come after switchToRecordingUI, because the
                    // switch clears isRecording.
                    if (!isRecording.get()) {
                        if (settingScreen.getVisibility() == View.VISIBLE) {
                            settingScreen.setVisibility(View.GONE);
                            hideActionBar();
                        } else if (resBuilder != null)
                            resBuilder.dismiss();
                        startRecordingTime(true);
                        switchToRecordingUI();
                        setRecordingUI(false);
                        play(mRecStart, 1);
                        break;
                    } else {
                        // Recording was on: all flags are reset and the timer stopped. With
                        // RECORD_STOP_DIALOG_SUPPORT the recovery dialog appears only for the
                        // statuses "idle" and "pb"; otherwise the viewfinder restart is requested
                        // at once. appStatus must be non-null here.
                        resetCapturingRecordingStates();
                        startRecordingTime(false);
                        switchToRecordingUI();
                        if (Config.RECORD_STOP_DIALOG_SUPPORT) {
                            String appStatus = msg.getData().getString("appStatus");
                            if (appStatus.equals("idle") || appStatus.equals("pb")) {
                                vfStopDialog = new AlertDialog.Builder(VideoOfflineActivity.this)
                                        .setPositiveButton(R.string.recovery, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                json.handleVfStart(VideoOfflineActivity.this, VideoOfflineActivity.this, false);
                                            }

                                        }).setTitle(R.string.title_vfstop).setMessage(R.string.dialog_vfstop)
                                        .setCancelable(false).create();
                                vfStopDialog.show();
                            }
                        } else {
                            json.handleVfStart(VideoOfflineActivity.this, VideoOfflineActivity.this, false);
                        }
                    }
                    break;
                }
                case TIMELAPSE_ANIMATION:
                    // Same six-state cycle as STOP_ANIMATION, and it also blinks the label. States
                    // 1 to 5 and then 0 give red, transparent, transparent, red, red, red, so the
                    // label is hidden for 800 ms of every 2.4 s.
                    removeMessages(TIMELAPSE_ANIMATION);
                    recordAniState = ++recordAniState % 6;
                    switch (recordAniState) {
                        case 0:
                            mvPerform.setBackgroundResource(R.drawable.video3);
                            mvRecAni.setBackgroundResource(R.drawable.rec3);
                            mRecordingText.setTextColor(Color.RED);
                            break;
                        case 1:
                            mvPerform.setBackgroundResource(R.drawable.video4);
                            mvRecAni.setBackgroundResource(R.drawable.rec4);
                            mRecordingText.setTextColor(Color.RED);
                            break;
                        case 2:
                            mvPerform.setBackgroundResource(R.drawable.video5);
                            mvRecAni.setBackgroundResource(R.drawable.rec5);
                            mRecordingText.setTextColor(Color.TRANSPARENT);
                            break;
                        case 3:
                            mvPerform.setBackgroundResource(R.drawable.video4);
                            mvRecAni.setBackgroundResource(R.drawable.rec4);
                            mRecordingText.setTextColor(Color.TRANSPARENT);
                            break;
                        case 4:
                            mvPerform.setBackgroundResource(R.drawable.video3);
                            mvRecAni.setBackgroundResource(R.drawable.rec3);
                            mRecordingText.setTextColor(Color.RED);
                            break;
                        case 5:
                            mvPerform.setBackgroundResource(R.drawable.video2);
                            mvRecAni.setBackgroundResource(R.drawable.rec2);
                            mRecordingText.setTextColor(Color.RED);
                            break;
                        case 6:
                            mvPerform.setBackgroundResource(R.drawable.video1);
                            mvRecAni.setBackgroundResource(R.drawable.rec1);
                            mRecordingText.setTextColor(Color.TRANSPARENT);
                            break;
                        case 7:
                            mvPerform.setBackgroundResource(R.drawable.video2);
                            mvRecAni.setBackgroundResource(R.drawable.rec2);
                            mRecordingText.setTextColor(Color.TRANSPARENT);
                            break;
                    }
                    sendEmptyMessageDelayed(TIMELAPSE_ANIMATION, 400);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Fades the status cover out. Visibility is set to GONE right after the animation starts.
     */
    private void captureRecordStopAnimation() {
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        ani.setAnimationListener(this);
        mCover.startAnimation(ani);
        mCover.setVisibility(View.GONE);
    }

    /**
     * isFirstResume is read before super.onResume() and is used below to decide between a first
     * folder traversal and switching back to preview.
     */
    @Override
    public void onResume() {
        boolean isFirstResume = isFirstResume();
        super.onResume();

        Log.i("VideoOfflineActivity", ">>> onResume: " + "!_idMatch(instanceId)=" + !_idMatch(instanceId) + ", app.isExiting()=" + app.isExiting() + ", !StarterActivity.isInited()=" + !StarterActivity.isInited() + " instanceId =" + instanceId);
        // An instance whose id no longer matches just finishes. When the application is exiting,
        // the starter screen is started again and this screen finishes.
        if (!_idMatch(instanceId))
            finish();
        else if (app.isExiting()) {
            startCleanActivity(VersionManager.getStarter());
            _start(getClass().getSimpleName());
            finish();
        } else {
            // Registered on every resume and unregistered in onPause. NETWORK_STATE_CHANGED_ACTION
            // is included in the filter alongside the supplicant and RSSI actions.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            registerReceiver(wifiChangeReceiver, intentFilter);
            registered = true;

            // Rechecked after registering the receiver; when exiting, only finish() is called
            // here.
            if (app.isExiting())
                finish();
            else {
                // Rebuilds the UI from the camera's last known mode: "record" restores the timer
                // and stop button, and "vf" clears all recording state.
                if (json.getDefaultMode().equals("record")) {
                    startRecordingTime(true);
                    switchToRecordingUI();
                    setRecordingUI(false);
                } else if (json.getDefaultMode().equals("vf")) {
                    resetCapturingRecordingStates();
                    startRecordingTime(false);
                    switchToRecordingUI();
                }
                // Resume animation
                if (isRecording.get()) {
                    // Restarts the loop that onPause removed, choosing it by the same videoMode
                    // rule.
                    if (videoMode == VIDEO_MODE_NORMAL) {
                        cameraHandler.removeMessages(STOP_ANIMATION);
                        cameraHandler.sendEmptyMessageDelayed(STOP_ANIMATION, 400);
                    } else {
                        cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
                        cameraHandler.sendEmptyMessageDelayed(TIMELAPSE_ANIMATION, 400);
                    }
                }
                // Polling starts only on a live connection and when Config.NO_POLLING_EVENT is
                // off. Battery updates are requested either way.
                if (!Config.NO_POLLING_EVENT && json.isConnected())
                    json.checkEvent(this, this);
                json.updateBatteryInfo(VideoOfflineActivity.this, VideoOfflineActivity.this);
                // running now blocks start() from launching a second copy.
                running = true;
                waitForVideo = false;
                json.setEventListener(this);

                // Enter preview stage when resumed again
                if (!isFirstResume) {
                    // On later resumes, the camera is put back into preview and storage is
                    // refreshed.
                    json.setSwitchMode(this, this, "preview");
                    json.updateStorage(this, this);
                }

                // The folder traversal runs at most once per instance, because traverse is cleared
                // here.
                if (isFirstResume && json.isConnected() && traverse) {
                    walker = json.traverseFolders(this, this, false, true, false, true);
                    traverse = false;
                }

                updateBattery();
            }
        }
    }

    /**
     * Launch helpers that fill in null or false for the missing arguments of the five-argument
     * start.
     */
    public static void start(Context context, String location) {
        start(context, location, null, false, false);
    }

    public static void start(Context context, String location, Boolean fromStart) {
        start(context, location, null, false, fromStart);
    }

    public static void start(Context context, String location, String title, Boolean dontParse) {
        start(context, location, title, dontParse, false);
    }

    /**
     * Launches only if no instance is running and at least 2 s have passed since the last
     * onDestroy. With lastRun 10000 and a current time of 11500, 12000 <= 11500 fails and nothing
     * starts. dontParse and fromStart are unboxed, so they must be non-null.
     */
    public static void start(Context context, String location, String title, Boolean dontParse, Boolean fromStart) {
        if (!running && lastRun + 2000 <= System.currentTimeMillis()) {
            Intent intent = new Intent(context, VideoOfflineActivity.class);
            intent.putExtra("itemLocation", location);
            intent.putExtra("itemTitle", title);
            intent.putExtra("dontParse", dontParse);
            intent.putExtra("fromStart", fromStart);
            // A dontParse launch goes into a new, separate task. Otherwise the audio service is
            // stopped first.
            if (dontParse)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            else {
                AudioServiceController.getInstance().stop();
            }
            if (lyCameraView == null)
                context.startActivity(intent);
        }
    }

    /**
     * Setting type ids. Setting rows are built with them, isSetting stores them while a change is
     * pending, and the adapter returns them as item ids. ABOUT is public.
     */
    private static final int SETTING_NONE = 0;
    private static final int SETTING_POWER = 1;
    private static final int SETTING_FORMAT = 2;
    private static final int SETTING_AWB = 3;
    private static final int SETTING_CAPTURE_TL_INTERVAL = 4;
    private static final int SETTING_CAPTURE_TL_DURATION = 5;
    private static final int SETTING_BURST = 6;
    private static final int SETTING_BURST_INTERVAL = 7;
    private static final int SETTING_VIDEO_TL_INTERVAL = 8;
    private static final int SETTING_VIDEO_TL_DURATION = 9;
    private static final int SETTING_DATE_STAMP = 10;
    private static final int SETTING_APP_VERSION = 11;
    private static final int SETTING_PRODUCT_NAME = 12;
    private static final int SETTING_FW_VERSION = 13;
    private static final int SETTING_VIDEO_SIZE = 14;
    private static final int SETTING_VIDEO_WDR = 15;
    private static final int SETTING_VIDEO_STAMP = 16;
    private static final int SETTING_VIDEO_QUALITY = 17;
    private static final int SETTING_PHOTO_SIZE = 18;
    private static final int SETTING_PHOTO_QUALITY = 19;
    private static final int SETTING_PHOTO_STAMP = 20;
    private static final int SETTING_FILE_SORT = 21;
    public static final int ABOUT = 22;
    private static final int SETTING_WIFI_CONFIG = 23;
    private static final int SETTING_VIDEO_TIMELAPSE = 24;
    private static final int SETTING_PHOTO_TIMELAPSE = 25;
    private static final int SETTING_CAPTURE_MODE = 26;
    private static final int SETTING_STORAGE_SPACE = 27;

    /**
     * Filled once by initSetting in display order; the adapter reads it by position.
     */
    private final ArrayList<Setting> settings = new ArrayList<Setting>();

    private boolean mIsAudioOrBrightnessChanged;

    /**
     * Stores the size and sample aspect ratio only; nothing is laid out here. A zero area, such as
     * 1920x0, returns early so the previous size is kept.
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        if (width * height == 0)
            return;
        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
    }

    /**
     * Consumes every trackball event so none reach the base class.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-stores the size before the base class handles the new configuration.
        setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    private View mCover;
    private TextView mCapturingAni;
    private int mVideoHeight;
    private int mVideoWidth;
    private int mSarNum;
    private int mSarDen;
    private TextView mBattery;
    private TextView mRecordingTime, mRecordingText;
    private TextView mCurrentTime, mCurrentDate;
    private TextView mNoLiveStream;
    private Button btnReconnect;
    private boolean mShowing;
    /**
     * -1 so that the first visibility callback always differs from the stored value.
     */
    private int mUiVisibility = -1;

    private boolean mIsLocked = false;
    private int mScreenOrientation;

    private int[] burstAudioCount;
    private MediaPlayer mShutter, mRecStop, mRecStart;

    /**
     * Raw screen coordinates of the last ACTION_DOWN. MOVE does not update them, so each move is
     * measured from the first touch point.
     */
    private float mTouchY, mTouchX;

    /**
     * Logs the surface pixel format on every change.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (format == PixelFormat.RGBX_8888)
                Log.d(TAG, "Pixel format is RGBX_8888");
            else if (format == PixelFormat.RGB_565)
                Log.d(TAG, "Pixel format is RGB_565");
            else if (format == ImageFormat.YV12)
                Log.d(TAG, "Pixel format is YV12");
            else
                Log.d(TAG, "Pixel format is other/unknown");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Touch interaction with surface
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, touches go unhandled and the brightness state is left as it is.
        if (mIsLocked)
            return false;

        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screen);

        // Measured once and then cached: the shorter screen side, for example 720 on a 1280x720
        // display.
        if (mSurfaceYDisplayRange == 0)
            mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);

        float y_changed = event.getRawY() - mTouchY;
        float x_changed = event.getRawX() - mTouchX;

        // coef is the gradient's move to determine a neutral zone
        float coef = Math.abs(y_changed / x_changed);
        // On ACTION_DOWN the coefficient is computed from the previous touch point but not used. A
        // horizontal change of 0 makes it infinite, so a purely vertical drag passes the test.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = event.getRawY();
                mIsAudioOrBrightnessChanged = false;
                mTouchX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // No brightness action unless the move is mostly vertical
                if (coef > 2) {
                    // Only drags that start in the left half adjust brightness. For example, dy
                    // -100 and dx 20 give coef 5, which is above 2.
                    if (mEnableBrightnessGesture && mTouchX < screen.widthPixels / 2)
                        doBrightnessTouch(y_changed);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // True from the first brightness change until the next ACTION_DOWN.
        return mIsAudioOrBrightnessChanged;
    }

    private int mSurfaceYDisplayRange;

    private boolean mEnableBrightnessGesture;
    /**
     * True until initBrightnessTouch has copied the system brightness into the window.
     */
    private boolean mIsFirstBrightnessGesture = true;

    /**
     * initBrightnessTouch
     * <p/>
     * Init gesture for brightness control
     */
    private void initBrightnessTouch() {
        // 0.01 is kept when the system setting cannot be read. Otherwise the 0–255 system value
        // becomes a fraction, for example 128 / 255 ≈ 0.50.
        float brightnesstemp = 0.01f;
        try {
            brightnesstemp = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightnesstemp;
        getWindow().setAttributes(lp);
        mIsFirstBrightnessGesture = false;
    }

    /**
     * doBrightnessTouch
     * <p/>
     * Handle brightness gesture on the left
     */
    private void doBrightnessTouch(float y_changed) {
        // The window starts from the system brightness on the first gesture, so the first delta is
        // applied to that value.
        if (mIsFirstBrightnessGesture)
            initBrightnessTouch();
        mIsAudioOrBrightnessChanged = true;

        // Brightness delta relative to the display range
        float delta = -y_changed / mSurfaceYDisplayRange * 0.07f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to [0.01, 1]. Example: dragging up 360 px on a 720 px range gives delta = 360 /
        // 720 * 0.07 = 0.035, so 0.50 becomes 0.535. Since y_changed is measured from ACTION_DOWN,
        // each MOVE event adds the full distance again.
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
        getWindow().setAttributes(lp);
    }

    /**
     * Allows at most one folder traversal, on the first resume.
     */
    private boolean traverse = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /**
             * Battery life
             */
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // Raw level extra, defaulting to 0. 50 and above is green, 30 to 49 is yellow and
                // anything lower is red. For example, 42 shows "42%" in yellow.
                int batteryLevel = intent.getIntExtra("level", 0);
                if (batteryLevel >= 50) {
                    mBattery.setTextColor(Color.GREEN);
                } else if (batteryLevel >= 30) {
                    mBattery.setTextColor(Color.YELLOW);
                } else {
                    mBattery.setTextColor(Color.RED);
                }
                mBattery.setText(String.format("%d%%", batteryLevel));
            } else if (action.equalsIgnoreCase("org.videolan.vlc.SleepIntent")) {
                // The sleep broadcast closes this screen.
                finish();
            }
        }
    };

    /**
     * On Froyo and later, getRotation is called through reflection and any failure reports
     * rotation 0. Older systems use getOrientation.
     */
    private int getScreenRotation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                Method m = display.getClass().getDeclaredMethod("getRotation");
                return (Integer) m.invoke(display);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return display.getOrientation();
        }
    }

    /**
     * Maps rotation to a fixed requested orientation. Reverse orientations need Froyo and fall
     * back to the plain ones before it, and unknown values give landscape.
     */
    private int getScreenOrientation() {
        switch (getScreenRotation()) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_270:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    private AdvFuncDialog mAdvFuncDialog;

    /**
     * Creates the advanced-function dialog on first use and then shows the same instance; onStop
     * destroys it.
     */
    public void showAdvanceFunction(View v) {
        if (mAdvFuncDialog == null)
            mAdvFuncDialog = new AdvFuncDialog(this);
        mAdvFuncDialog.show();
    }

    /**
     * Separate handlers, so removing the recording tick never cancels the clock tick.
     */
    private final Handler recTimehandler = new Handler();
    private final Handler curTimehandler = new Handler();
    /**
     * lastRun (last onDestroy time) and running are static and form the relaunch guard in start().
     */
    private static long lastRun;

    static boolean running;

    /**
     * Ends the process 10 s after exit unless cancel() is called first. An interrupt only shortens
     * the wait; the canceled check still follows.
     */
    public class KillThread extends Thread {
        private boolean canceled;

        public void run() {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The check and the kill share the lock with cancel(), so a cancel that arrives during
            // the check is not lost.
            synchronized (this) {
                if (!canceled) {
                    Log.e("ExitThread", "Killing process");
                    performKillProcess();
                }
            }
        }

        public synchronized void cancel() {
            canceled = true;
        }
    }

    private Runnable updateCurDateTime = new Runnable() {
        // Formats the current time as yyyy/MM/dd and HH:mm:ss, for example "2000/01/31" and
        // "13:05:09", and reposts itself every second until showCurrentDateTime(false) removes it.
        public void run() {
            SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            Date dt = new Date();
            String dateStr = date.format(dt);
            String timeStr = time.format(dt);
            curTimehandler.postDelayed(this, 1000);
            mCurrentTime.setText(timeStr);
            mCurrentDate.setText(dateStr);
        }
    };

    private Runnable updateRecordingTime = new Runnable() {
        public void run() {
            // The next tick is scheduled before the text is updated, so one call keeps a 1 s chain
            // alive until removeCallbacks. recTime is static: it carries over to a new instance
            // and is reset only when the timer stops, or set to the camera's value in onSucceeded id 17.
            recTimehandler.postDelayed(this, 1000);
            // Example: recTime becomes 3725000 ms, which is 1 h 2 min 5 s and displays as
            // "001:02:05". Hours wrap at 24, so 25 hours would show "001".
            recTime += 1000;
            int secs = (int) (recTime / 1000) % 60;
            int mins = (int) ((recTime / (60 * 1000)) % 60);
            int hours = (int) ((recTime / (60 * 60 * 1000)) % 24);
            String elapsed = String.format("%03d:%02d:%02d", hours, mins, secs);
            mRecordingTime.setText(elapsed);
            mRecordingText.setText("REC");
        }
    };

    /**
     * Set when the lost-stream dialog is created. While it is set, onClick only logs reconnect
     * presses.
     */
    public final AtomicBoolean streamFailed = new AtomicBoolean();

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Built with its own layout and made non-cancelable, so the user has to press the
            // reconnect button, whose tag "btnReconnect" lets onClick recognise it.
            case DIALOG_STREAMING_LOST:
                streamFailed.set(true);
                dialog = new Dialog(this, R.style.Dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialog;
                dialog.setContentView(R.layout.dialog_singlebutton);
                dialog.setCancelable(false);
                TextView txt = (TextView) dialog.findViewById(R.id.dialog_msg);
                txt.setText(R.string.stream_failed);
                btnReconnect = (Button) dialog.findViewById(R.id.dialog_ok);
                btnReconnect.setOnClickListener(this);
                btnReconnect.setTag("btnReconnect");
                btnReconnect.setText(R.string.stream_reconnect);
                break;
            case DIALOG_FORMAT:
                // Message plus confirm and cancel buttons; onClick handles the answer through
                // formatDialog and isConfirmButton.
                dialog = createDialog(getResources().getString(R.string.setting_format_desc), R.string.setting_format_confirm,
                        R.string.gallery_cancel);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void updateBattery() {
        // A level of -1 means no value yet, and no icon is drawn.
        if (app.battery.get() == -1)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int id = R.drawable.battery_empty;
                int batteryLevel = app.battery.get();
                //Update Battery icon.
                if (batteryLevel == 999) {
                    // 999 selects the plugged-in icon. 0 also shows the low-battery prompt. Ranges
                    // are upper-inclusive: 35 falls in (20, 40] and gives the 40 % icon. Values
                    // above 80, and negative values other than -1, fall through to the full icon.
                    id = R.drawable.battery_pluged_in;
                } else if (batteryLevel == 0) {
                    id = R.drawable.battery_empty;
                    showInfoButton(R.string.low_battery);
                } else if (batteryLevel > 0 && batteryLevel <= 10) {
                    id = R.drawable.battery_10percent;
                } else if (batteryLevel > 10 && batteryLevel <= 20) {
                    id = R.drawable.battery_20percent;
                } else if (batteryLevel > 20 && batteryLevel <= 40) {
                    id = R.drawable.battery_40percent;
                } else if (batteryLevel > 40 && batteryLevel <= 60) {
                    id = R.drawable.battery_60percent;
                } else if (batteryLevel > 60 && batteryLevel <= 80) {
                    id = R.drawable.battery_80percent;
                } else {
                    id = R.drawable.battery_full;
                }
                mvBattery.setVisibility(View.VISIBLE);
                mvBattery.setImageResource(id);
            }
        });
    }

    private void showCurrentDateTime(boolean option) {
        // Removing before posting keeps a single 1 s clock chain even if this is called twice. The
        // delay of 0 runs the first update as soon as the handler gets to it.
        if (option) {
            curTimehandler.removeCallbacks(updateCurDateTime);
            curTimehandler.postDelayed(updateCurDateTime, 0);
            mCurrentTime.setVisibility(View.VISIBLE);
            mCurrentDate.setVisibility(View.VISIBLE);
            mCurrentTime.setTextColor(Color.parseColor("#FFFFFF"));
            mCurrentDate.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            curTimehandler.removeCallbacks(updateCurDateTime);
        }

    }

    /**
     * Recording time start/stop
     */

    private void startRecordingTime(boolean option) {
        // Timelapse modes (video or photo) use the blinking label instead of the clock. Normal
        // mode asks the camera for its elapsed time, which onSucceeded writes into recTime, and
        // restarts the 1 s tick.
        if (option) {
            if (videoMode == VIDEO_MODE_TIMELAPSE || (captureMode == CAPTURE_MODE_TIMELAPSE)) {
                setupTimelapseAni(option);
            } else {

                json.updateRecordTime(this, this);
                recTimehandler.removeCallbacks(updateRecordingTime);
                // Removing first prevents two chains from each adding 1000 ms per second.
                recTimehandler.postDelayed(updateRecordingTime, 0);
                mRecordingTime.setText("000:00:00");
                mRecordingTime.setVisibility(View.VISIBLE);
                mRecordingText.setText("REC");
                mRecordingText.setTextColor(Color.WHITE);
                mRecordingText.setVisibility(View.VISIBLE);
                mRecordingTime.setTextColor(Color.parseColor("#FF0000"));
                mvRecAni.setVisibility(View.VISIBLE);
            }
        } else {
            if (videoMode == VIDEO_MODE_TIMELAPSE || (captureMode == CAPTURE_MODE_TIMELAPSE)) {
                setupTimelapseAni(option);
            } else {

                // Stopping removes the tick, hides the overlay and zeroes recTime so the next
                // recording counts from zero.
                recTimehandler.removeCallbacks(updateRecordingTime);
                mRecordingTime.setVisibility(View.GONE);
                mRecordingText.setVisibility(View.GONE);
                mvRecAni.setVisibility(View.GONE);
                recTime = 0;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // After a watchdog timeout only the base class handles clicks.
        if (watchdogTimedOut.get()) {
            super.onClick(v);
        } else {
            super.onClick(v);
            // Once onPrepareDialog has marked the format dialog as shown, the next click of any
            // view is taken as its answer. A confirm starts the format behind a progress dialog,
            // which formatted() or onFailed closes.
            if (formatDialog) {
                dismissDialog(DIALOG_FORMAT);
                formatDialog = false;
                if (isConfirmButton(v)) {
                    showProgressDialog(R.string.setting_formating, false);
                    json.formatSd(VideoOfflineActivity.this, VideoOfflineActivity.this);
                }

            } else if (streamFailed.get()) {
                // While the stream-lost state is set, the reconnect button is only logged and all
                // other controls are ignored.
                if (v == btnReconnect || (v.getTag() != null && v.getTag().equals("btnReconnect"))) {
                    Log.i("VideoOfflineActivity", "btnReconnect: " + streamFailed.get() + ", " + v + ", " + streamFailed);
                }
            } else {
                // While capturing, recording, stopping or disconnected, every button except the
                // gallery is refused. The one exception is pressing perform during a recording (in
                // video mode or a photo timelapse), which is the stop action.
                if (shouldBlockUi() && (v != mvPerform || !(isVideoMode || captureMode == CAPTURE_MODE_TIMELAPSE) || !isRecording.get())) {
                    // The gallery stays usable while the UI is blocked. Other buttons show at most
                    // one toast per 2 s, and the message is chosen with capturing first, then no
                    // connection, then recording.
                    if (v != mvGallery) {
                        if (lastToast + 2000 < System.currentTimeMillis()) {
                            lastToast = System.currentTimeMillis();
                            int msg;
                            if (isCapturing)
                                msg = R.string.stream_error_capturing;
                            else if (!json.isConnected()) {
                                msg = R.string.no_connection;
                            } else
                                msg = R.string.stream_error_recording;
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                } else if (app.getLockUI() == 1 || app.getLockUI() == 2) {
                    if (v != mvGallery) {
                        if (lastToast + 2000 < System.currentTimeMillis()) {
                            lastToast = System.currentTimeMillis();
                            Toast.makeText(this, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                if (v == mvGallery) {
                    if (Config.NO_GALLERY)
                        return;
                    // The gallery opens only when no video is awaited and at least 1.5 s have
                    // passed since a recording stop. It is started with CLEAR_TASK and CLEAR_TOP,
                    // and gallery mode is set to 0.
                    if (waitForVideo) {
                        Toast.makeText(this, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                    } else if (lastRecordStop + 1500 > System.currentTimeMillis()) {
                        return;
                    } else {
                        Intent i = new Intent(this, VersionManager.getGallery());
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i, VersionManager.getGallery());
                        app.setGalleryMode(0);
                    }
                } else if (v == mvFlashSel) {
                    // The selector opens or closes the option row. Each option sends its flash
                    // mode, updates the selector icon and closes the row again through
                    // toggleFlash.
                    toggleFlash();
                } else if (v == mvFlashOff) {
                    json.setConfigValue(this, this, "Flash Mode", "Flash off", false);
                    mvFlashSel.setBackgroundResource(R.drawable.btn_flash_off);
                    toggleFlash();
                } else if (v == mvFlashOn) {
                    json.setConfigValue(this, this, "Flash Mode", "Flash on", false);
                    mvFlashSel.setBackgroundResource(R.drawable.btn_flash_on);
                    toggleFlash();
                } else if (v == mvFlashAuto) {
                    json.setConfigValue(this, this, "Flash Mode", "Automatic Flash", false);
                    mvFlashSel.setBackgroundResource(R.drawable.btn_flash_auto);
                    toggleFlash();
                } else if (v == mvFlashRedeye) {
                    json.setConfigValue(this, this, "Flash Mode", "Red-eye automatic", false);
                    mvFlashSel.setBackgroundResource(R.drawable.btn_flash_redeye);
                    toggleFlash();
                } else if (v == mvCameraTimer) {
                    // Display strings and camera values are parallel arrays, so the chosen index
                    // picks the value sent for "Capture Delay" and the label shown.
                    CharSequence[] items = new CharSequence[json.getTimerModesStr().length];
                    for (int i = 0; i < items.length; i++)
                        items[i] = json.getTimerModesStr()[i];
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(R.string.stream_set_timer);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            json.setConfigValue(VideoOfflineActivity.this, VideoOfflineActivity.this, "Capture Delay",
                                    json.getTimerModes()[item], false);
                            mvCameraTimerSetting.setText(json.getTimerModesStr()[item]);
                            json.setTimer(json.getTimerModesStr()[item]);
                        }
                    });
                    builder.show();
                } else if (v == mvCameraRes) {
                    CharSequence[] items;
                    // Lists video or photo sizes according to the current control set. The choice
                    // covers the screen and records isSetting, so onSucceeded can remove the cover
                    // when the camera replies.
                    if (isVideoMode) {
                        items = new CharSequence[json.getVideoSizeStrComplete().length];
                        for (int i = 0; i < items.length; i++)
                            items[i] = json.getVideoSizeStrComplete()[i];
                    } else {
                        items = new CharSequence[json.getImageSizeStrComplete().length];
                        for (int i = 0; i < items.length; i++)
                            items[i] = json.getImageSizeStrComplete()[i];
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(isVideoMode ? R.string.stream_set_res_vid : R.string.stream_set_res_photo);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (isVideoMode) {
                                SettingAni();
                                isSetting = SETTING_VIDEO_SIZE;
                                json.setVideoSize(VideoOfflineActivity.this, VideoOfflineActivity.this, json.getVideoSize()[item],
                                        false);
                                mvCameraResSetting.setText(json.getVideoStr()[item]);
                                mvCameraResSettingSize.setText(json.getVideoSizeStr()[item]);
                                mvCameraRes.setBackgroundResource(json.getVideoSizeResId()[item]);
                                // The HDR badge depends on the full size label containing "HDR".
                                if (json.getVideoSizeStrComplete()[item].contains("HDR"))
                                    mvCameraHdr.setVisibility(View.VISIBLE);
                                else
                                    mvCameraHdr.setVisibility(View.GONE);
                            } else {
                                SettingAni();
                                isSetting = SETTING_PHOTO_SIZE;
                                json.setConfigValue(VideoOfflineActivity.this, VideoOfflineActivity.this, "size",
                                        json.getImageSize()[item], false);
                                mvCameraResSetting.setText(json.getImageStr()[item]);
                                mvCameraResSettingSize.setText(json.getImageSizeStr()[item]);
                                mvCameraRes.setBackgroundResource(json.getImageSizeResId()[item]);
                            }
                        }
                    });
                    // Kept in resBuilder so that a record-status update can dismiss the picker.
                    resBuilder = builder.create();
                    resBuilder.show();
                } else if (v == mvCameraTimelapse) {
                    CharSequence[] items;
                    if (isVideoMode) {
                        items = new CharSequence[json.getVideoTimelapse().length];
                        for (int i = 0; i < items.length; i++)
                            items[i] = json.getVideoTimelapse()[i];
                    } else {
                        items = new CharSequence[json.getPhotoTimelapse().length];
                        for (int i = 0; i < items.length; i++)
                            items[i] = json.getPhotoTimelapse()[i];
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(isVideoMode ? R.string.video_timelapse : R.string.photo_timelapse);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (isVideoMode) {
                                json.setVideoTimelapse(VideoOfflineActivity.this, VideoOfflineActivity.this, json.getVideoTimelapse()[item],
                                        false);
                                mvCameraTimelapseSetting.setText(json.getVideoTimelapse()[item]);
                                // The local mode changes as soon as the choice is sent, without
                                // waiting for the camera's reply; "off" means normal and any other
                                // value means timelapse.
                                if (json.getVideoTimelapse()[item].equals("off"))
                                    videoMode = VIDEO_MODE_NORMAL;
                                else
                                    videoMode = VIDEO_MODE_TIMELAPSE;
                            } else {
                                json.setPhotoTimelapse(VideoOfflineActivity.this, VideoOfflineActivity.this,
                                        json.getPhotoTimelapse()[item], false);
                                mvCameraTimelapseSetting.setText(json.getPhotoTimelapse()[item]);
                                if (json.getPhotoTimelapse()[item].equals("off"))
                                    captureMode = CAPTURE_MODE_NORMAL;
                                else
                                    captureMode = CAPTURE_MODE_TIMELAPSE;
                            }
                        }
                    });
                    resBuilder = builder.create();
                    resBuilder.show();
                } else if (v == mvCameraSetting) {
                    // Refreshes the rows before showing the panel; Back or a record-status update
                    // hides it.
                    settingAdapter.notifyDataSetChanged();
                    settingScreen.setVisibility(View.VISIBLE);
                    showActionBar();
                } else if (v == mvPerform) {
                    if (waitForVideo) {
                        Toast.makeText(this, R.string.stream_wait_for_video, Toast.LENGTH_SHORT).show();
                    } else if (!isVideoMode) {
                        switch (captureMode) {
                            // A normal photo is refused while another capture is running or
                            // storage is unusable. isCapturing is set before any command is sent,
                            // the flash row is closed, the camera is switched to preview and the
                            // capture is issued. The shutter then plays
                            // burstAudioCount[getBurst()] times, for example 3 times for an entry
                            // of 3.
                            case CAPTURE_MODE_NORMAL:
                                if (!isCapturing) {
                                    if (checkStorage()) {
                                        if (app.cardOut.get())
                                            showInfoButton(R.string.dialog_card_removed);
                                        else
                                            showInfoButton(R.string.dialog_recording_card_full_canceled);
                                        return;
                                    } else {
                                        isCapturing = true;
                                        if (flashToggle)
                                            toggleFlash();
                                        captureAni();
                                        json.setSwitchMode(this, this, "preview");
                                        json.captureImage(VideoOfflineActivity.this, VideoOfflineActivity.this, false);
                                        mvPerform.setBackgroundResource(R.drawable.camera_start_pressed);
                                        play(mShutter, burstAudioCount[json.getBurst()]);
                                    }
                                } else {
                                    Log.e(getClass().getSimpleName(), "isVideoMode=" + isVideoMode + ", isCapturing=" + isCapturing);
                                    if (lastToast + 2000 < System.currentTimeMillis()) {
                                        Toast.makeText(this, R.string.stream_error_capturing_capture, Toast.LENGTH_SHORT).show();
                                        lastToast = System.currentTimeMillis();
                                    }
                                }
                                break;
                            case CAPTURE_MODE_TIMELAPSE:
                                // Photo timelapse runs as a recording. A stop is refused while
                                // isBlockingRecordingStop holds, which lasts until the start is
                                // confirmed. Otherwise the flags change before setVideoMode(false,
                                // true) is sent, so a second press in the meantime is already
                                // blocked.
                                if (isRecording.get()) {
                                    if (isBlockingRecordingStop) {
                                        if (lastToast + 2000 < System.currentTimeMillis()) {
                                            Toast.makeText(this, R.string.stream_error_capturing_capture, Toast.LENGTH_SHORT)
                                                    .show();
                                            lastToast = System.currentTimeMillis();
                                        }
                                        return;
                                    }
                                    lastRecordStop = System.currentTimeMillis();
                                    isRecording.set(false);
                                    isStoppingRecording.set(true);
                                    json.setVideoMode(this, this, false, true);
                                    cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
                                    play(mRecStop, 1);
                                    mvPerform.setBackgroundResource(R.drawable.btn_record);
                                } else {
                                    // A new timelapse is refused within 1.5 s of the last stop or
                                    // when storage is unusable. setRecordingUI(true) marks the
                                    // recording and blocks stopping before the start command goes
                                    // out.
                                    if (lastRecordStop + 1500 > System.currentTimeMillis()) {
                                        return;
                                    } else {
                                        if (checkStorage()) {
                                            if (app.cardOut.get())
                                                showInfoButton(R.string.dialog_card_removed);
                                            else
                                                showInfoButton(R.string.dialog_recording_card_full_canceled);
                                            return;
                                        } else {
                                            setRecordingUI(true);
                                            play(mRecStart, 1);
                                            json.setVideoMode(this, this, true, false);
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // The video stop follows the same rules as the timelapse stop, but sends
                        // setVideoMode(false, false) and cancels whichever animation loop matches
                        // videoMode.
                        if (isRecording.get()) {
                            if (isBlockingRecordingStop) {
                                if (lastToast + 2000 < System.currentTimeMillis()) {
                                    Toast.makeText(this, R.string.stream_error_capturing_capture, Toast.LENGTH_SHORT).show();
                                    lastToast = System.currentTimeMillis();
                                }
                                return;
                            }
                            lastRecordStop = System.currentTimeMillis();
                            isRecording.set(false);
                            isStoppingRecording.set(true);
                            json.setVideoMode(this, this, false, false);
                            play(mRecStop, 1);
                            mvPerform.setBackgroundResource(R.drawable.btn_record);
                            if (videoMode == VIDEO_MODE_TIMELAPSE) {
                                cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
                            } else {
                                cameraHandler.removeMessages(STOP_ANIMATION);
                            }
                        } else {
                            // The video start adds the "recording" cover, which the
                            // ID_SET_VIDEO_MODE success removes; setRecordingUI(true) blocks
                            // stopping until then.
                            if (lastRecordStop + 1500 > System.currentTimeMillis()) {
                                return;
                            } else {
                                if (checkStorage()) {
                                    if (app.cardOut.get())
                                        showInfoButton(R.string.dialog_card_removed);
                                    else
                                        showInfoButton(R.string.dialog_recording_card_full_canceled);
                                    return;
                                } else {
                                    setRecordingUI(true);
                                    play(mRecStart, 1);
                                    recordAni();
                                    json.setVideoMode(this, this, true, false);
                                }
                            }
                        }
                    }
                } else if (v == mvRecorder) {
                    // Leaving photo mode sends "idle" and then shows the video controls; pressing
                    // the already active mode does nothing.
                    if (!isVideoMode) {
                        json.setSwitchMode(this, this, "idle");
                        switchToRecordingUI();
                    }
                } else if (v == mvCamera) {
                    // Only from video mode; switchToCaptureUI itself sends "preview".
                    if (isVideoMode) {
                        switchToCaptureUI();
                    }
                } else if (v == mvCameraZoomIn) {
                    // json applies the step and returns the new level, which is shown on the
                    // read-only bar.
                    int val = json.incCurrentZoom(VideoOfflineActivity.this);
                    Log.i("VideoOfflineActivity", "onClick: " + val);
                    mvCameraZoomStatus.setProgress(val);
                } else if (v == mvCameraZoomOut) {
                    int val = json.decCurrentZoom(VideoOfflineActivity.this);
                    Log.i("VideoOfflineActivity", "onClick: " + val);
                    mvCameraZoomStatus.setProgress(val);
                }
                // Clicking the invalid-card prompt's OK clears the card error flag.
                if (v == btnInvalidOk && app.cardError.get()) {
                    app.cardError.set(false);
                }
            }
        }
    }

    /**
     * True means a capture or recording cannot start: storage is unavailable or the card is out.
     */
    private boolean checkStorage() {
        return (!app.storageAvailable.get() || app.cardOut.get());
    }

    /**
     * True while a capture, recording or stop is in progress, or when the control connection is
     * down.
     */
    private boolean shouldBlockUi() {
        return isCapturing || isRecording.get() || isStoppingRecording.get() || !json.isConnected();
    }

    /**
     * Plays the clip playCount times by chaining completion listeners; a count of 0 or 1 plays it
     * once. For 3: play, then the listener calls play(2), which sets a new listener; that listener
     * calls play(1) and clears itself. audio must be non-null.
     */
    private void play(final MediaPlayer audio, final int playCount) {
        if (audio.isPlaying())
            audio.seekTo(0);
        if (playCount > 1) {
            audio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play(audio, playCount - 1);
                    if (playCount - 1 == 1)
                        mp.setOnCompletionListener(null);
                }
            });
        }
        audio.start();
    }

    /**
     * Marks recording as active and sets whether stopping is blocked until the camera confirms the
     * start. An open flash row is closed and the animated stop button starts.
     */
    private void setRecordingUI(boolean isBlockingRecordingStop) {
        isRecording.set(true);
        this.isBlockingRecordingStop = isBlockingRecordingStop;
        if (flashToggle)
            toggleFlash();
        setupStopRecordingBtn();
    }

    private void setupStopRecordingBtn() {
        // The animation loop is chosen by videoMode; the first frame change comes after 400 ms.
        mvPerform.setBackgroundResource(R.drawable.video_start_pressed);
        recordAniState = 0;
        if (videoMode == VIDEO_MODE_NORMAL) {
            cameraHandler.sendEmptyMessageDelayed(STOP_ANIMATION, 400);
        } else if (videoMode == VIDEO_MODE_TIMELAPSE || captureMode == CAPTURE_MODE_TIMELAPSE) {
            cameraHandler.sendEmptyMessageDelayed(TIMELAPSE_ANIMATION, 400);
        }
    }

    @Override
    public void powerOff() {

    }

    @Override
    public void fileDeleted(String fileName) {

    }

    /**
     * True from a user-started recording until the ID_SET_VIDEO_MODE success, so a stop press in
     * between only shows a toast.
     */
    private boolean isBlockingRecordingStop;

    private void toggleFlash() {
        // Shows or hides only the flash options the camera reports as supported; the others stay
        // as they are.
        flashToggle = !flashToggle;
        if (json.supportFlashAuto())
            mvFlashAuto.setVisibility(flashToggle ? View.VISIBLE : View.GONE);
        if (json.supportFlashOn())
            mvFlashOn.setVisibility(flashToggle ? View.VISIBLE : View.GONE);
        if (json.supportFlashOff())
            mvFlashOff.setVisibility(flashToggle ? View.VISIBLE : View.GONE);
        if (json.supportFlashRedEye())
            mvFlashRedeye.setVisibility(flashToggle ? View.VISIBLE : View.GONE);
    }

    /**
     * recordAni, captureAni and SettingAni share one cover and differ only in its text;
     * captureRecordStopAnimation fades it out.
     */
    private void recordAni() {
        mCapturingAni.setText(R.string.stream_recording);
        mCover.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in_long);
        mCover.startAnimation(ani);
    }

    private void captureAni() {
        mCapturingAni.setText(R.string.stream_capturing);
        mCover.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in_long);
        mCover.startAnimation(ani);
    }

    private void SettingAni() {
        mCapturingAni.setText(R.string.stream_setting);
        mCover.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.fade_in_long);
        mCover.startAnimation(ani);
    }

    /**
     * Used for both success and failure, so the shutter button always returns to its idle icon.
     * The cover and isCapturing are handled in the handler or in onSucceeded, depending on the
     * complete-flow configuration.
     */
    private void handleCaptureSuccess() {
        Message m = new Message();
        m.what = UPDATE_CAMERA_CAPTURE_SUCCESS;
        cameraHandler.sendMessage(m);
        mvPerform.setBackgroundResource(R.drawable.btn_shoot);
    }

    /**
     * cameraMode true shows the photo controls, false the video controls. Flash, timer and zoom
     * appear only in photo mode and only if supported. AWB is shown whenever supported and is
     * never hidden here.
     */
    private void setupCameraControls(boolean cameraMode, boolean reset) {
        if (json.supportFlash() && cameraMode) {
            mvFlashContainer.setVisibility(View.VISIBLE);
            mvFlashSel.setVisibility(View.VISIBLE);
            if (json.getCurrentFlashMode().equals("Red-eye automatic"))
                mvFlashSel.setBackgroundResource(R.drawable.btn_flash_redeye);
            else if (json.getCurrentFlashMode().equals("Automatic Flash"))
                mvFlashSel.setBackgroundResource(R.drawable.btn_flash_auto);
            else if (json.getCurrentFlashMode().equals("Flash on"))
                mvFlashSel.setBackgroundResource(R.drawable.btn_flash_on);
            else if (json.getCurrentFlashMode().equals("Flash off"))
                mvFlashSel.setBackgroundResource(R.drawable.btn_flash_off);
        } else
            mvFlashContainer.setVisibility(View.GONE);
        if (json.supportTimer() && cameraMode) {
            mvCameraTimerContainer.setVisibility(View.VISIBLE);
            mvCameraTimerSetting.setText(json.getCurrentTimer());
        } else
            mvCameraTimerContainer.setVisibility(View.GONE);
        if (json.supportAwb()) {
            mvCameraAwb.setVisibility(View.VISIBLE);
            setAwbIcon();
        }
        if (json.supportZoom() && cameraMode) {
            mvCameraZoom.setVisibility(View.VISIBLE);
            mvCameraZoomOut.setVisibility(View.VISIBLE);
            mvCameraZoomIn.setVisibility(View.VISIBLE);
            mvCameraZoomStatus.setVisibility(View.VISIBLE);
            mvCameraZoomStatus.setMax(json.getMaxZoom());
            mvCameraZoomStatus.setProgress(json.getCurrentZoom());
        } else {
            mvCameraZoom.setVisibility(View.GONE);
            mvCameraZoomOut.setVisibility(View.GONE);
            mvCameraZoomIn.setVisibility(View.GONE);
            mvCameraZoomStatus.setVisibility(View.GONE);
        }
        if (cameraMode) {
            if (json.supportImageSize()) {
                mvCameraRes.setBackgroundResource(json.getCurrentImageSizeResId());
                mvCameraResContainer.setVisibility(View.VISIBLE);
                mvCameraResSetting.setText(json.getCurrentImageSizeNoDetail());
                mvCameraResSettingSize.setText(json.getCurrentImageSize());
                mvCameraResSpace.setVisibility(View.VISIBLE);
            } else {
                mvCameraResContainer.setVisibility(View.GONE);
            }
            // Derives captureMode in the same way as onInitUI; any other capture mode means
            // normal, and the timelapse controls are hidden.
            if (json.supportPhotoTimelapse() && json.getCurrentCaptureMode().equals("precise quality cont.")) {
                if (json.getCurrentPhotoTimelapse().equals("off")) {
                    captureMode = CAPTURE_MODE_BURST;
                } else {
                    captureMode = CAPTURE_MODE_TIMELAPSE;
                }
                mvCameraTimelapse.setVisibility(View.VISIBLE);
                mvCameraTimelapseSetting.setVisibility(View.VISIBLE);
                mvCameraTimelapseSetting.setText(json.getCurrentPhotoTimelapse());
            } else {
                captureMode = CAPTURE_MODE_NORMAL;
                mvCameraTimelapse.setVisibility(View.GONE);
                mvCameraTimelapseSetting.setVisibility(View.GONE);
            }
        } else {
            if (json.supportVideoSize()) {
                mvCameraRes.setBackgroundResource(json.getCurrentVideoSizeResId());
                mvCameraResContainer.setVisibility(View.VISIBLE);
                mvCameraResSetting.setText(json.getCurrentVideoSizeNoFps());
                mvCameraResSettingSize.setText(json.getCurrentVideoSize());
                mvCameraResSpace.setVisibility(View.VISIBLE);
            } else {
                mvCameraResContainer.setVisibility(View.GONE);
            }
            // Derives videoMode from the camera's current video timelapse value and shows it;
            // without support, videoMode keeps its previous value.
            if (json.supportVideoTimelapse()) {
                if (json.getCurrentVideoTimelapse().equals("off"))
                    videoMode = VIDEO_MODE_NORMAL;
                else
                    videoMode = VIDEO_MODE_TIMELAPSE;
                mvCameraTimelapse.setVisibility(View.VISIBLE);
                mvCameraTimelapseSetting.setVisibility(View.VISIBLE);
                mvCameraTimelapseSetting.setText(json.getCurrentVideoTimelapse());
            } else {
                mvCameraTimelapse.setVisibility(View.GONE);
                mvCameraTimelapseSetting.setVisibility(View.GONE);
            }
        }
    }

    public void setAwbIcon() {
        // Values 0 to 4 choose an icon, and any other value leaves the auto icon.
        int idx = R.drawable.awb_auto;
        switch (json.getAwb()) {
            case 0:
                idx = R.drawable.awb_auto;
                break;
            case 1:
                idx = R.drawable.awb_daylight;
                break;
            case 2:
                idx = R.drawable.awb_cloudy;
                break;
            case 3:
                idx = R.drawable.awb_fluoresecent;
                break;
            case 4:
                idx = R.drawable.awb_incadescent;
                break;
        }
        mvCameraAwb.setImageResource(idx);
    }

    private void switchToRecordingUI() {
        // Bit value 2 of the supported-mode mask allows the video controls. For example, a mask of
        // 1 shows the unsupported-mode toast and changes nothing.
        if ((json.getSupportedMode() & 2) == 0) {
            Toast.makeText(this, R.string.unsupported_mode, Toast.LENGTH_SHORT).show();
        } else {
            // Clears every recording and capture flag first, so callers that want to show an
            // active recording must set isRecording again afterwards.
            resetCapturingRecordingStates();
            mvPerform.setBackgroundResource(R.drawable.btn_record);
            mvCamera.setBackgroundResource(R.drawable.btn_camera_not_selected);
            mvRecorder.setBackgroundResource(R.drawable.btn_recorder_selected);
            isVideoMode = true;
            setupCameraControls(false, false);
        }
    }

    /**
     * Only the animation loop matching the current videoMode is removed.
     */
    private void resetCapturingRecordingStates() {
        isCapturing = false;
        isRecording.set(false);
        isStoppingRecording.set(false);
        isBlockingRecordingStop = false;
        if (videoMode == VIDEO_MODE_TIMELAPSE) {
            cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
        } else {
            cameraHandler.removeMessages(STOP_ANIMATION);
        }
    }

    private void switchToCaptureUI() {
        // Bit value 1 of the supported-mode mask allows the photo controls; the camera is then put
        // into preview.
        if ((json.getSupportedMode() & 1) == 0) {
            Toast.makeText(this, R.string.unsupported_mode, Toast.LENGTH_SHORT).show();
        } else {
            resetCapturingRecordingStates();
            mvPerform.setBackgroundResource(R.drawable.btn_shoot);
            mvCamera.setBackgroundResource(R.drawable.btn_camera_selected);
            mvRecorder.setBackgroundResource(R.drawable.btn_recorder_not_selected);
            isVideoMode = false;
            json.setSwitchMode(this, this, "preview");
            setupCameraControls(true, false);
        }
    }

    public void updateSettings() {
        // Protocol callbacks can call this from other threads, so the list refresh is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                settingAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setBurstIcon() {
        int idx = R.drawable.awb_auto;
        switch (json.getAwb()) {
            case 0:
                idx = R.drawable.awb_auto;
                break;
            case 1:
                idx = R.drawable.awb_daylight;
                break;
            case 2:
                idx = R.drawable.awb_cloudy;
                break;
            case 3:
                idx = R.drawable.awb_fluoresecent;
                break;
            case 4:
                idx = R.drawable.awb_incadescent;
                break;
        }
        mvCameraBurst.setImageResource(idx);
    }

    private final BaseAdapter settingAdapter = new BaseAdapter() {
        // Rows are recycled through SettingHolder. A null summary hides the second line, and each
        // row's Setting object handles its own clicks.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg = null;
            SettingHolder holder;
            if (convertView == null) {
                vg = (ViewGroup) inflater.inflate(R.layout.preference_information, null);
                holder = new SettingHolder();
                holder.title = (TextView) vg.findViewById(android.R.id.title);
                holder.sub = (TextView) vg.findViewById(android.R.id.summary);
                vg.setTag(holder);
            } else {
                vg = (ViewGroup) convertView;
                holder = (SettingHolder) vg.getTag();
            }
            Setting set = settings.get(position);
            holder.title.setText(set.getTitle());
            String sub = set.getSub();
            if (sub == null)
                holder.sub.setVisibility(View.GONE);
            else {
                holder.sub.setVisibility(View.VISIBLE);
                holder.sub.setText(sub);
            }
            if (set.getType() == SETTING_APP_VERSION || set.getType() == SETTING_PRODUCT_NAME || set.getType() == SETTING_FW_VERSION
                    || (set.getType() == SETTING_FORMAT && CameraViewerApplication.getInstance().cardOut.get()))
                holder.title.setTextColor(getResources().getColor(R.color.setting_title));
            else
                holder.title.setTextColor(getResources().getColor(R.color.setting_title));
            holder.setting = set;
            vg.setOnClickListener(set);
            return vg;
        }

        @Override
        public long getItemId(int position) {
            // Returns the setting type, not the position, as the row id.
            return settings.get(position).getType();
        }

        @Override
        public Object getItem(int position) {
            return settings.get(position);
        }

        @Override
        public int getCount() {
            return settings.size();
        }
    };

    /**
     * Writes the static isSetting marker that onSucceeded reads and clears.
     */
    public void setIsSetting(int isSetting) {
        VideoOfflineActivity.isSetting = isSetting;
    }

    /**
     * Detaches each listed view's drawable callbacks and then requests a garbage collection. It
     * runs in both onPause and onDestroy, so every listed view must have been found.
     */
    private void recycleResource() {
        if (relCtrl.getBackground() != null)
            relCtrl.getBackground().setCallback(null);
        if (mvCameraWifi.getDrawable() != null)
            mvCameraWifi.getDrawable().setCallback(null);
        if (mvCameraRes.getBackground() != null)
            mvCameraRes.getBackground().setCallback(null);
        if (mvCameraResSetting.getBackground() != null)
            mvCameraResSetting.getBackground().setCallback(null);
        if (mvCameraResSettingSize.getBackground() != null)
            mvCameraResSettingSize.getBackground().setCallback(null);
        if (mvCameraResSpace.getBackground() != null)
            mvCameraResSpace.getBackground().setCallback(null);
        if (mvCameraSetting.getDrawable() != null)
            mvCameraSetting.getDrawable().setCallback(null);
        if (mvGallery.getDrawable() != null)
            mvGallery.getDrawable().setCallback(null);
        if (mvPerform.getBackground() != null)
            mvPerform.getBackground().setCallback(null);
        if (mvRecorder.getBackground() != null)
            mvRecorder.getBackground().setCallback(null);
        if (mvCamera.getBackground() != null)
            mvCamera.getBackground().setCallback(null);
        if (mvBattery.getDrawable() != null)
            mvBattery.getDrawable().setCallback(null);
        if (mvRecAni.getDrawable() != null)
            mvRecAni.getDrawable().setCallback(null);
        System.gc();
    }

    private void setupTimelapseAni(boolean option) {
        // Starting a timelapse shows the stop button and a red label that blinks via the
        // TIMELAPSE_ANIMATION loop, and leaves the time text empty. Stopping hides the label and
        // animation and cancels the loop; recTime is not changed.
        if (option) {
            mvPerform.setBackgroundResource(R.drawable.video_start_pressed);
            recordAniState = 0;
            cameraHandler.sendEmptyMessageDelayed(TIMELAPSE_ANIMATION, 400);
            mRecordingTime.setText("");
            if (captureMode == CAPTURE_MODE_TIMELAPSE) {
                mRecordingText.setText(R.string.photo_timelapse);
            } else {
                mRecordingText.setText(R.string.video_timelapse);
            }
            mRecordingText.setVisibility(View.VISIBLE);
            mRecordingText.setTextColor(Color.RED);
            mvRecAni.setVisibility(View.VISIBLE);
        } else {
            mRecordingText.setVisibility(View.GONE);
            mvRecAni.setVisibility(View.GONE);
            mvPerform.setBackgroundResource(R.drawable.btn_record);
            cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
        }
    }

    private void initSetting() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter is attached before the list is filled, and the row order below is the order
        // shown.
        settingScreen = (ListView) findViewById(R.id.camera_setting_screen);
        settingScreen.setAdapter(settingAdapter);
        if (json.supportVideoStamp())
            settings.add(new Setting(this, getResources(), SETTING_VIDEO_STAMP));
        if (json.supportVideoQuality())
            settings.add(new Setting(this, getResources(), SETTING_VIDEO_QUALITY));
        if (json.supportVideoWDR())
            settings.add(new Setting(this, getResources(), SETTING_VIDEO_WDR));
        if (json.supportPhotoStamp())
            settings.add(new Setting(this, getResources(), SETTING_PHOTO_STAMP));
        if (json.supportPhotoQuality())
            settings.add(new Setting(this, getResources(), SETTING_PHOTO_QUALITY));
        if (json.supportBurst())
            settings.add(new Setting(this, getResources(), SETTING_BURST));
        if (json.supportBurstInterval())
            settings.add(new Setting(this, getResources(), SETTING_BURST_INTERVAL));
        if (json.supportCaptureTimelapseInterval()) {
            settings.add(new Setting(this, getResources(), SETTING_CAPTURE_TL_INTERVAL));
            settings.add(new Setting(this, getResources(), SETTING_CAPTURE_TL_DURATION));
        }
        if (json.supportVideoTimelapseInterval()) {
            settings.add(new Setting(this, getResources(), SETTING_VIDEO_TL_INTERVAL));
            settings.add(new Setting(this, getResources(), SETTING_VIDEO_TL_DURATION));
        }
        if (json.supportAwb())
            settings.add(new Setting(this, getResources(), SETTING_AWB));
        if (json.supportPower())
            settings.add(new Setting(this, getResources(), SETTING_POWER));
        if (json.supportDateStamp())
            settings.add(new Setting(this, getResources(), SETTING_DATE_STAMP));
        // Format and file sort are always offered; the other rows depend on camera capabilities or
        // Config flags.
        settings.add(new Setting(this, getResources(), SETTING_FORMAT));
        settings.add(new Setting(this, getResources(), SETTING_FILE_SORT));
        if (Config.PLAYBACK_SUPPORT)
            settings.add(new Setting(this, getResources(), Setting.PLAYBACK));
        if (Config.WIFI_CONFIG_SUPPORT)
            settings.add(new Setting(this, getResources(), SETTING_WIFI_CONFIG));
        if (json.supportCaptureMode())
            settings.add(new Setting(this, getResources(), SETTING_CAPTURE_MODE));
        // If the package lookup fails, the app version, product name, firmware and about rows are
        // all skipped.
        try {
            settings.add(new Setting(this, getResources(), SETTING_APP_VERSION, getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName));
            settings.add(new Setting(this, getResources(), SETTING_PRODUCT_NAME, json.getProductName()));
            if (Config.FW_VERSION_SUPPORT)
                settings.add(new Setting(this, getResources(), SETTING_FW_VERSION, json.getFwVersion()));
            settings.add(new Setting(this, getResources(), ABOUT));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_FORMAT:
                // Marks the format dialog as showing each time it is prepared, which sends the
                // next click to the answer branch of onClick.
                formatDialog = true;
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onInitOrientationUI(Configuration newConfig) {
    }

    @Override
    protected int getActionbarTitle() {
        return R.string.setting;
    }

    /**
     * The event callbacks from here on that have empty bodies take no action on this screen.
     */
    @Override
    public void timeout() {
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
    public void unknown() {
    }

    @Override
    public void recordingStopped() {
    }

    /**
     * Ids 6 and 11 reset the capture button and report why. Any other failed task, such as a
     * format, closes the progress dialog and reports the failure.
     */
    @Override
    public void onFailed(int type, int id, String failureCode) {
        switch (id) {
            case ProtocolTask.ID_CAPTURE:
            case ProtocolTask.ID_SET_VIDEO_MODE:
                // Even on failure the shutter icon is reset and the handler is notified. A
                // not-enough-space code selects a card-full message, whose wording depends on
                // Config.APP_MODEL; any other code reports a capture failure.
                handleCaptureSuccess();
                if (failureCode == "FAILED_NOT_ENOUGH_SPACE") {
                    if (Config.APP_MODEL == Config.SEAGULL)
                        showInfoButton(R.string.card_full);
                    else
                        showInfoButton(R.string.stream_error_not_enough_space);
                } else
                    showInfoButton(R.string.stream_capture_failed);
                // The recording state is checked again on the UI thread. If it was still on, the
                // flags, stop button and animation loop are reset; if it ended in between, only
                // the card-full dialog is shown.
                if (isRecording.get()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording.get()) {
                                isRecording.set(false);
                                isStoppingRecording.set(false);
                                isBlockingRecordingStop = false;
                                mvPerform.setBackgroundResource(R.drawable.btn_record);
                                showInfoButton(R.string.dialog_recording_card_full);
                                if (videoMode == VIDEO_MODE_NORMAL) {
                                    cameraHandler.removeMessages(STOP_ANIMATION);
                                } else {
                                    cameraHandler.removeMessages(TIMELAPSE_ANIMATION);
                                }
                            } else {
                                showInfoButton(R.string.dialog_card_full);
                            }
                        }
                    });
                }
                break;
            default:
                try {
                    // dismissDialog throws IllegalArgumentException when the task showed no
                    // progress dialog, and that case is ignored.
                    dismissDialog(DIALOG_PROGRESS);
                } catch (IllegalArgumentException e) {
                }
                // Shown after the progress dialog is closed, so the failure message is not left
                // behind it.
                showInfoButton(R.string.dialog_failed);
                break;
        }
    }

    @Override
    public void onProgressed(int type, int id, int progress) {
    }

    @Override
    public void updateStorage(final long freeImgs, final long freeKb, int freeRecordingTime) {
    }

    @Override
    public void updateStorageStatus(boolean storageAvailable) {
    }

    @Override
    public void showZoomInfo(String zoomInfo) {
    }

    @Override
    public void onSucceeded(int type, int id, Object result) {
        Log.w(getClass().getSimpleName(), "onSucceeded, type=" + type + ", id=" + id);
        // Only results of type TYPE_PTP are handled; other types are only logged.
        if (type == TYPE_PTP) {
            switch (id) {
                case ProtocolTask.ID_CONNECT:
                    Toast.makeText(this, R.string.ptp_connected, Toast.LENGTH_SHORT).show();
                    // A fresh connection shows the photo controls.
                    setupCameraControls(true, false);
                    break;
                case ProtocolTask.ID_CAPTURE:
                    handleCaptureSuccess();
                    // Without the complete-flow configuration the capture ends here; with it,
                    // MyHandler ends it.
                    if (!Config.SEAGULL_CAPTURE_COMPLETE_FLOW && isCapturing) {
                        captureRecordStopAnimation();
                        isCapturing = false;
                    }
                    break;
                case ProtocolTask.ID_CONFIG_VALUE:
                    int val = (Integer) result;
                    // A result of 999 produces no toast and skips the cleanup; any other value of
                    // 0 or more reports success and a negative value reports an error.
                    if (val != 999) {
                        if (val >= 0) {
                            Toast.makeText(this, R.string.stream_set_complete, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.stream_set_error, Toast.LENGTH_LONG).show();
                        }
                        // Cleanup runs only for a pending setting and with
                        // Config.STOP_RTP_ON_PTP_OP. Size changes remove the cover, and list
                        // settings close the progress dialog and refresh the rows.
                        if (isSetting != SETTING_NONE && Config.STOP_RTP_ON_PTP_OP) {
                            switch (isSetting) {
                                case SETTING_VIDEO_SIZE:
                                    captureRecordStopAnimation();
                                    break;
                                case SETTING_VIDEO_WDR:
                                case SETTING_VIDEO_STAMP:
                                case SETTING_VIDEO_QUALITY:
                                case SETTING_PHOTO_QUALITY:
                                case SETTING_PHOTO_STAMP:
                                    dismissDialog(DIALOG_PROGRESS);
                                    updateSettings();
                                    break;
                                case SETTING_PHOTO_SIZE:
                                    captureRecordStopAnimation();
                                    break;
                                case SETTING_CAPTURE_MODE:
                                    dismissDialog(DIALOG_PROGRESS);
                                    updateSettings();
                                    // Capture mode mapping: "precise quality cont." gives burst
                                    // when timelapse is "off" and timelapse otherwise, and shows
                                    // the timelapse control. "precise quality" gives normal, and
                                    // any other mode gives burst; both hide the control.
                                    if (json.supportPhotoTimelapse() && json.getCurrentCaptureMode().equals("precise quality cont.")) {
                                        if (json.getCurrentPhotoTimelapse().equals("off")) {
                                            captureMode = CAPTURE_MODE_BURST;
                                        } else {
                                            captureMode = CAPTURE_MODE_TIMELAPSE;
                                        }
                                        mvCameraTimelapse.setVisibility(View.VISIBLE);
                                        mvCameraTimelapseSetting.setVisibility(View.VISIBLE);
                                        mvCameraTimelapseSetting.setText(json.getCurrentPhotoTimelapse());
                                    } else if (json.getCurrentCaptureMode().equals("precise quality")) {
                                        captureMode = CAPTURE_MODE_NORMAL;
                                        mvCameraTimelapse.setVisibility(View.GONE);
                                        mvCameraTimelapseSetting.setVisibility(View.GONE);
                                    } else {
                                        captureMode = CAPTURE_MODE_BURST;
                                        mvCameraTimelapse.setVisibility(View.GONE);
                                        mvCameraTimelapseSetting.setVisibility(View.GONE);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            isSetting = SETTING_NONE;
                        }
                    }
                    break;
                case ProtocolTask.ID_SET_VIDEO_SIZE:
                case ProtocolTask.ID_SET_VIDEO_TIMELAPSE:
                case ProtocolTask.ID_SET_PHOTO_TIMELAPSE:
                    // A result of 0 or more reports success. The cover and isSetting are cleared
                    // only when a setting is pending and STOP_RTP_ON_PTP_OP is on.
                    int value = (Integer) result;
                    if (value >= 0) {
                        Toast.makeText(this, R.string.stream_set_complete, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.stream_set_error, Toast.LENGTH_LONG).show();
                    }
                    if (isSetting != SETTING_NONE && Config.STOP_RTP_ON_PTP_OP) {
                        isSetting = SETTING_NONE;
                        captureRecordStopAnimation();
                    }
                    break;
                case ProtocolTask.ID_SET_VIDEO_MODE:
                    // If isRecording is still set, the start is confirmed: the stop button is
                    // unblocked, the timer started, the cover removed and the default mode set to
                    // "record". Otherwise the stop is confirmed and the state returns to "vf".
                    if (isRecording.get()) {
                        isBlockingRecordingStop = false;
                        startRecordingTime(true);
                        captureRecordStopAnimation();
                        json.setDefaultMode("record");
                    } else {
                        resetCapturingRecordingStates();
                        startRecordingTime(false);
                        json.setDefaultMode("vf");
                    }
                    break;
                case ProtocolTask.ID_FORMAT_SD:
                    // After a successful format the app's cache directory is deleted recursively,
                    // then formatted() closes the progress dialog.
                    File cacheDir = app.getCacheDir();
                    deleteDir(cacheDir);
                    formatted();
                    break;
                case ProtocolTask.ID_EXIT:
                    finish();
                    break;
                case ProtocolTask.ID_UPDATE_RECORD_TIME:
                    // The camera reports whole seconds. For example, 125 becomes 125000 ms, so the
                    // next tick shows "000:02:06".
                    int time = (Integer) result;
                    recTime = time * 1000;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, so every instance shares the one protocol object set in legacyInit.
     */
    private static JsonProtocol json;

    private static RtspProtocol rtsp;

    /**
     * Deletes depth-first and stops at the first failure. Example: for a directory holding a/x and
     * b, a/x is deleted, then a, then b, then the directory itself; if a/x cannot be deleted, it
     * returns false at once and b remains.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
                if (!deleteDir(files[i]))
                    return false;
        }
        return dir.delete();
    }

    @Override
    public void formatted() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissDialog(DIALOG_PROGRESS);
                Toast.makeText(VideoOfflineActivity.this, R.string.setting_formatted, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void cardInfo(long type, int data) {
    }

    /**
     * The status argument is not forwarded; STOP_VF always shows the recovery dialog.
     */
    @Override
    public void vfStop(String appStatus) {
        Message m = new Message();
        m.what = STOP_VF;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void vfStart() {
        Message m = new Message();
        m.what = START_VF;
        cameraHandler.sendMessage(m);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void disconnectHDMI() {
    }

    /**
     * Packs both values into the message bundle. The handler reads only "appStatus" and branches
     * on the activity's own recording flag.
     */
    @Override
    public void updateRecordStatus(boolean isRecording, String appStatus) {
        Message m = new Message();
        m.what = UPDATE_RECORD_STATUS;
        Bundle bundle = new Bundle();
        bundle.putBoolean("recording", isRecording);
        bundle.putString("appStatus", appStatus);
        m.setData(bundle);
        cameraHandler.sendMessage(m);
    }

    @Override
    public SparseArray<Object> getCapabilities() {
        // Returns null.
        return null;
    }
}
