package com.zenlavik.ctrl;
import android.util.Log;

import com.zenlavik.cameraviewer.CameraApplication;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.config.Config;
import com.zenlavik.foundation.ExtendedActivity;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera settings, recording and mode changes, each run as a ProtocolTask submitted to the
 * application. connected, isRecording and isLiveView are static, so all instances share them.
 */
public class JsonProtocol {
    private String curVideoSizeMode;
    private String curVideoTimelapse = "off";
    private String curPhotoTimelapse = "off";
    private EventListener eventListener;

    private static final AtomicBoolean connected = new AtomicBoolean();
    private final AtomicInteger aMicrophone = new AtomicInteger(-1);
    private final AtomicInteger aLanguage = new AtomicInteger(-1);
    private static boolean isRecording = false;
    private static boolean isLiveView = true;
    private static final String[] VIDEO_TL_INTERVAL_VALUES = new String[] { "1", "2", "3", "4", "Event" };
    private String[] videoTimelaspeIntervalStr;
    private final AtomicInteger videoTimelaspeInterval = new AtomicInteger(-1);
    private static final String[] VIDEO_TL_DURATION_VALUES = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private String[] videoTimelaspeDurationStr;
    private final AtomicInteger videoTimelaspeDuration = new AtomicInteger(-1);
    private static final String[] DATE_STAMP_VALUES = new String[] { "0", "1", "2" };
    private String[] dateStampStr;
    private final AtomicInteger dateStamp = new AtomicInteger(-1);
    private final AtomicInteger zoom = new AtomicInteger();
    private String[] microphoneStr;
    private String[] microphoneOpt;
    private String[] languageStr;
    private String[] languageOpt;

    public ProtocolTask<Object> setVideoTimelapseInterval(final ExtendedActivity act, final int position, final boolean liveStream) {
        Log.i("PtpProtocol", "setVideoTimelaspeInterval: " + position);
        // position must be 0..4, and position 4 sends "Event". When position is the last index of
        // videoTimelaspeIntervalStr, that array's length goes as updateValueWith. For example,
        // with 5 labels position 4 passes 5. Any other position passes Integer.MIN_VALUE, the same
        // value the shorter overloads use.
        return setConfigValue(act, act, "PTP Property 0xd611", VIDEO_TL_INTERVAL_VALUES[position], videoTimelaspeInterval, position == (videoTimelaspeIntervalStr.length - 1 ) ? videoTimelaspeIntervalStr.length : Integer.MIN_VALUE, liveStream);
    }

    public boolean supportVideoTimelapseDuration() {
        return videoTimelaspeDuration.get() != -1;
    }

    /**
     * The stored value is 1-based and the result is a 0-based index. A stored 3 returns 2. A value
     * below 1 or past the label count, including -1 when unsupported, falls back to index 0.
     * videoTimelaspeDurationStr must be non-null.
     */
    public int getVideoTimelapseDuration() {
        int value = videoTimelaspeDuration.get();
        if(value < 1 || value > videoTimelaspeDurationStr.length)
            value = 1;
        return value - 1;
    }

    public String getVideoTimelapseDurationStr() {
        return videoTimelaspeDurationStr[getVideoTimelapseDuration()];
    }

    public String[] getVideoTimelapseDurationStrArray() {
        return videoTimelaspeDurationStr;
    }

    public ProtocolTask<Object> setVideoTimelapseDuration(final ExtendedActivity act, final int position, final boolean liveStream) {
        Log.i("PtpProtocol", "setVideoTimelaspeDuration: " + position);
        // position must be 0..8 and the camera gets position + 1. Position 2 sends "3", which the
        // getter above turns back into index 2. An out-of-range position throws here on the
        // caller's thread, before any task exists.
        return setConfigValue(act, act, "PTP Property 0xd612", VIDEO_TL_DURATION_VALUES[position], videoTimelaspeDuration, liveStream);
    }

    public boolean supportDateStamp() {
        return dateStamp.get() != -1;
    }

    public int getDateStamp() {
        return dateStamp.get();
    }

    public String getDateStampStr() {
        // The raw stored value is the index, so call this only when supportDateStamp() is true. -1
        // would throw.
        return dateStampStr[getDateStamp()];
    }

    public String[] getDateStampStrArray() {
        return dateStampStr;
    }

    public ProtocolTask<Object> setDateStamp(final ExtendedActivity act, final int getValue, final boolean liveStream) {
        Log.i("PtpProtocol", "setDateStamp: " + getValue);
        // getValue must be 0..2, matching DATE_STAMP_VALUES.
        return setConfigValue(act, act, "PTP Property 0xd607", DATE_STAMP_VALUES[getValue], dateStamp, liveStream);
    }

    public boolean supportMicrophone() {
        return aMicrophone.get() != -1;
    }

    public int getMicrophone() {
        return aMicrophone.get();
    }

    public String[] getMicrophoneStrArray() {
        return microphoneStr;
    }

    public String getMicrophoneStr() {
        // Only valid when supportMicrophone() is true. The stored value indexes the array
        // directly.
        return microphoneStr[aMicrophone.get()];
    }

    public String[] getMicrophoneOption() {
        return microphoneOpt;
    }

    public ProtocolTask<Object> setMicrophone(final ExtendedActivity act, final int getValue, final boolean liveStream) {
        Log.i("JsonProtocol", "setMicrophone: " + getValue);
        // The local value changes right away, before the task runs and whatever the camera
        // returns.
        aMicrophone.set(getValue);
        return setConfigValue(act, act, "microphone", microphoneOpt[getValue], liveStream);
    }

    public boolean supportLanguage() {
        return aLanguage.get() != -1;
    }

    public int getLanguage() {
        return aLanguage.get();
    }

    public String[] getLanguageStrArray() {
        return languageStr;
    }

    public String getLanguageStr() {
        // Only valid when supportLanguage() is true. The stored value indexes the array directly.
        return languageStr[aLanguage.get()];
    }

    public String[] getLanguageOption() {
        return languageOpt;
    }

    public ProtocolTask<Object> setLanguage(final ExtendedActivity act, final int getValue, final boolean liveStream) {
        Log.i("JsonProtocol", "setLanguage: " + getValue);
        // The local value changes right away, before the task runs and whatever the camera
        // returns.
        aLanguage.set(getValue);
        return setConfigValue(act, act, "language", languageOpt[getValue], liveStream);
    }

    public Future setZoomValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 22, true) {

            @Override
            public void onRun() {
                try {
                    System.out.println(" setZoomValue...");
                    handleJsonEvent(act, timeoutListener, eventListener);
                    String sResult = setDigitalZoom(value);
                    // The reply is parsed as a float and truncated. "2.7" becomes 2. A null reply
                    // maps to -1, and any negative result counts as failure.
                    int result = sResult == null ? -1 : (int) Float.parseFloat(sResult);
                    if (result < 0) {
                        onFailed();
                    } else {
                        // A value that is not a whole number throws here after the camera call has
                        // already run. The catch below then reports it as a failure.
                        zoom.set(Integer.parseInt(value));
                        onSucceed(sResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed();
                }
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }


    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final AtomicInteger updateValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, updateValue, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final String option, final String setValue,
            final AtomicInteger updateValue, final int updateValueWith, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, updateValue, updateValueWith, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, true, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, toast, null, liveStream);
    }

    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final AtomicInteger updateValue, final boolean liveStream) {
        return setConfigValue(act, timeoutListener, option, setValue, toast, updateValue, Integer.MIN_VALUE, liveStream);
    }

    /**
     * Set the config value of the option with given setting value
     */
    public ProtocolTask<Object> setConfigValue(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String option, final String setValue, final boolean toast, final AtomicInteger updateValue,
            final int updateValueWith, final boolean liveStream) {
        // This overload does the actual work. All the others forward to it.
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 8, false) {
            @Override
            public void onRun() {
                int result = 0;
                String setting = switchAmbaApiTo2(option);
                // The value is written only if the current one can be read and differs. A null
                // read skips the write, and result stays 0.
                String curValue = getSettingValue(setting);
                if (curValue != null && !curValue.contentEquals(setValue)) {
                    // The stream is stopped before setConfig and restarted after it. With this
                    // flag on, result ends up holding the restart's return value, not setConfig's.
                    if (Config.STOP_RTP_ON_PTP_OP) {
                        // Pause the stream, set the camera config, then resume the stream.
                        setStreamEncode("stop", false);
                    }
                    result = setConfig(setting, setValue);

                    if (Config.STOP_RTP_ON_PTP_OP) {
                        result = setStreamEncode("start", false);
                        if (liveStream) {
                            CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                        }
                    }
                } else {
                    // Even when nothing changed, live playback is still resumed if requested.
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
                }
                checkFreeStorage(false);
                // When toast is false the reported result is always 999, whatever the camera
                // returned.
                if(!toast) {
                    result = 999;
                }
                onSucceed(result);
            }
        };
        task.setOnResultListener(act);
        // Submitted through CameraViewerApplication. The task itself is returned, not a Future.
        CameraViewerApplication.getInstance().submitTask(task);
        return task;
    }

    public Future updateVideoMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean recording) {
        Log.e(getClass().getSimpleName(), "ID<ID_UPDATE_VIDEO_MODE> updateVideoMode:");
        // This only updates the shared isRecording flag. Nothing is sent to the camera.
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 11, true) {
            @Override
            public void onRun() {
                if (recording) {
                    isRecording = true;
                } else {
                    isRecording = false;
                }
                onSucceed(recording);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    public Future setVideoMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean recording, final boolean liveStream) {
        Log.e(getClass().getSimpleName(), "ID<ID_SET_VIDEO_MODE> setVideoMode: recording=" + recording);
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 11, true) {
            @Override
            public void onRun() {
                int result = 0;
                if (recording) {
                    // checkFreeStorage ignores its argument and reads the shared storageAvailable
                    // flag. A second read after startRecording wins over result. If the flag is
                    // false at that point, the failure is "not enough space" even when recording
                    // returned 0.
                    if (checkFreeStorage(true)) {
                        result = startRecording();
                    }
                    if (!checkFreeStorage(true)) {
                        onFailed("FAILED_NOT_ENOUGH_SPACE");
                    }
                    else if (result == -0x11 || result == -0xF) {
                        onFailed("FAILED_NOT_ENOUGH_SPACE");
                    } else if (result == -0x12) {
                        onFailed("FAILED_CARD_PROTECTED");
                    } else if (result == -0x1B) {
                        onFailed("FAILED_MAX_FILE_INDEX");
                    } else if (result == -0x1C) {
                        onFailed("FAILED_INSERT_SD_CARD");
                    } else {
                        if (result == 0) {
                            onSucceed(recording);
                        } else {
                            onFailed();
                        }
                    }
                } else {
                    stopRecording();
                    handleJsonEvent(act, timeoutListener, eventListener);
                    onSucceed(recording);
                }
                // This runs after the result is reported. Without live view it reconnects and
                // marks live view on; otherwise it resumes play.
                if (!isLiveView && liveStream) {
                    CameraViewerApplication.getInstance().getRtspProtocol().connect(act, act, act);
                    isLiveView = true;
                } else if (isLiveView && liveStream) {
                    CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                }
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    public Future setSwitchMode(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String mode) {
        return setSwitchMode(act, timeoutListener, mode, 0);
    }

    /**
     * Change the current mode after the given delay.
     */
    public Future setSwitchMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String mode, final int delay) {
        Log.e(getClass().getSimpleName(), "ID<ID_SWITCH_MODE> setSwitchMode: mode=" + mode);
        // "idle" only adds a log line. It is handled like any other mode.
        if ("idle".equals(mode)) {
            Log.i("PtpProtocol", "setSwitchMode to MODE_IDLE");
        }
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 9, true) {
            @Override
            public void onRun() {
                performSwitchMode(mode, delay);
                checkFreeStorage(false);
                onSucceed(null);
            }
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

    /**
     * mode must be non-null. An interrupt during the delay is swallowed, and the switch goes ahead
     * early.
     */
    private void performSwitchMode(String mode, int delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Keep silence.
            }
        }
        checkFreeStorage(false);
        if (mode.equals("preview")) {
            CameraViewerApplication.getInstance().addPurgeTask(1, 3);
        }else if(mode.equals("file")) {
            CameraViewerApplication.getInstance().removePurgeTask(1, 3);
        }else {
            CameraViewerApplication.getInstance().addPurgeTask(1, 3);
        }
        Log.w(getClass().getSimpleName(), "Mode=" + mode);
    }

    public Future setVideoTimelapse(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value, final boolean liveStream) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 18, true) {

			@Override
			public void onRun() {
				int result = 0;
				if(Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("stop", false);
				}
                // Unlike setConfigValue, this writes unconditionally and ignores setConfig's
                // return. result is 0 with the flag off, otherwise the restart's return.
                setConfig("timelapse_video", value);
                curVideoTimelapse = value;
                if (Config.STOP_RTP_ON_PTP_OP) {
                    result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
                }
				onSucceed(result);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public Future setPhotoTimelapse(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String value, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 19, true) {

			@Override
			public void onRun() {
				int result = 0;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("stop", false);
				}
                setConfig("timelapse_photo", value);
                curPhotoTimelapse = value;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
				}
				onSucceed(result);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}

	public Future setVideoSize(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final String size, final boolean liveStream) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 10, true) {

			@Override
			public void onRun() {
				int result = 0;

				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("stop", false);
				}
				setConfig("video resolution", size);
				curVideoSizeMode = size;
				if(Config.STOP_RTP_ON_PTP_OP) {
					result = setStreamEncode("start", false);
                    if (liveStream) {
                        CameraViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener);
                    }
				}
                onSucceed(result);

			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}


    private Thread checkEventThread;
    private boolean isCheckEventThreadRunning = false;
    /**
     * Each call starts a new thread, and the field keeps only the latest one. Call stopCheckEvent
     * first so no earlier poller is left running.
     */
    public void checkEvent(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {

        // Event polling can be turned off by config.
        if (Config.NO_POLLING_EVENT){
            return;
        }

        // Do not start polling while the application is exiting or disconnected.
        if (CameraApplication.getInstance().isExiting() || !isConnected()) {
            return;
        }

        checkEventThread = new Thread() {
            @Override
            public void run() {
                // Polls every 500 ms, and only while ProtocolTask.getCmdFinish() is true.
                while (isCheckEventThreadRunning) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Keep silence
                    }
                    if(ProtocolTask.getCmdFinish()) {
                        handleJsonEvent(act, timeoutListener, eventListener);
                    }
                }
            }
        };
        // The flag must be set before start(). Otherwise the loop could see false and exit at
        // once.
        isCheckEventThreadRunning = true;
        checkEventThread.start();
    }

    public void stopCheckEvent() {
        if (checkEventThread != null) {
            // Clearing the flag and then interrupting wakes the sleep. One more poll can still run
            // before the loop exits.
            isCheckEventThreadRunning = false;
            checkEventThread.interrupt();
            checkEventThread = null;
        }
    }

    private Thread updateBatteryThread;
    private boolean isUpdateBatteryThreadRunning = false;
    /**
     * The first battery read comes 60 s after start, not immediately. Stopping can trigger one
     * extra read after the interrupt.
     */
    public void updateBatteryInfo(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        if (isConnected()) {
            updateBatteryThread = new Thread() {
                @Override
                public void run() {
                    while (isUpdateBatteryThreadRunning) {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            // Keep silence
                        }

                        CameraViewerApplication.getInstance().battery.set(getBatteryLevel());
                    }
                }
            };
            isUpdateBatteryThreadRunning = true;
            updateBatteryThread.start();
        }
    }

    public void stopUpdateBattery() {
        if (updateBatteryThread != null) {
            isUpdateBatteryThreadRunning = false;
            updateBatteryThread.interrupt();
            updateBatteryThread = null;
        }
    }

    public Future updateStorage(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 13, true) {

            @Override
            public void onRun() {
                checkFreeStorage(false);
            }
        };
        task.setOnResultListener(act);
        return act.getCameraApplication().submitTask(task);
    }

    /**
     * isVideoMode is not used. The result is the application-wide storage flag.
     */
    private boolean checkFreeStorage(boolean isVideoMode) {

		return CameraApplication.getInstance().storageAvailable.get();
    }


    public Future exit(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final boolean toRestart) {
        return exit(act, timeoutListener, toRestart, act);
    }

    public Future exit(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
            final boolean toRestart, OnResultListener<Object> resultListener) {
        // connected is static, so this marks every instance disconnected before any exit work
        // starts.
        connected.set(false);
        // Prints the calling stack before exiting.
        try {
            // Thrown only so printStackTrace logs the calling stack. All exit work runs inside the
            // catch, which always returns.
            throw new IllegalArgumentException();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            CameraApplication.getInstance().getRtspProtocol().detachSurface();
            CameraApplication.getInstance().setExiting(true);

            ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, 15, true) {

                @Override
                public void onRun() {
                    // Purge all tasks right now.
                    CameraViewerApplication.getInstance().purgeAllTasks();
                    // Order matters. The result is delivered before ops are disabled and before
                    // the process is killed, so the listener still gets it. With toRestart true
                    // the process stays alive.
                    stopSession();
                    onSucceed(null);
                    ProtocolTask.disableOps();
                    if(!toRestart){
                        act.performKillProcess();
                    }
                }
            };
            task.setOnResultListener(resultListener);
            return act.getCameraApplication().submitTask(task);
        }
    }

    private String defaultMode = "idle";
    private int supportedMode = 3;

    /**
     * The mode accessors are synchronized, so reads and writes from task threads and the UI thread
     * see each other.
     */
    public synchronized String getDefaultMode() {
        return defaultMode;
    }

    public synchronized void setDefaultMode(String newMode) {
        defaultMode = newMode;
    }

    public synchronized int getSupportedMode() {
        return supportedMode;
    }

    public synchronized void setSupportedMode(int supportedMode) {
        this.supportedMode = supportedMode;
    }
}
