package com.zenlavik;

import com.zenlavik.core.SessionManager;
import com.zenlavik.widget.FNDialog;

/**
 * Configuring stage, on a worker thread: clears what an earlier camera left queued, then goes on
 * to connecting.
 */
class ConfigureCameraTask implements Runnable {
    private final MainActivity activity;
    private final FNDialog dialog;
    private final String ssid;

    ConfigureCameraTask(MainActivity activity, FNDialog dialog, String ssid) {
        this.activity = activity;
        this.dialog = dialog;
        this.ssid = ssid;
    }

    @Override
    public void run() {
        SessionManager.init();
        SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showConnectingProgress(this.dialog, this.ssid));
    }
}
