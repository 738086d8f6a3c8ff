/*
 * Connecting stage of a camera switch, run on a worker thread: it blocks while the session opens,
 * then queues setup or failure on the UI thread.
 */
package com.zenlavik;

import com.zenlavik.core.SessionManager;
import com.zenlavik.widget.FNDialog;

/**
 * Connecting stage, on a worker thread: opens the camera session through the application's
 * camera protocol.
 */
class ConnectCameraTask implements Runnable {
    private final MainActivity activity;
    private final String ssid;
    private final FNDialog dialog;

    ConnectCameraTask(MainActivity activity, String ssid, FNDialog dialog) {
        this.activity = activity;
        this.ssid = ssid;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // connect waits up to 30 seconds. Success goes on to setup; a failure or timeout shows the
        // disconnect text. next drops either stage if the switch has already ended.
        if (SessionManager.connect()) {
            SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showSetupProgress(this.dialog, this.ssid));
        } else {
            SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showDisconnectProgress(this.dialog, this.ssid));
        }
    }
}
