/*
 * Setup stage of a camera switch, run on a worker thread: it asks the camera for its status over
 * the new session and hands the outcome to the UI thread.
 */
package com.zenlavik;

import com.zenlavik.core.SessionManager;
import com.zenlavik.widget.FNDialog;

/**
 * Setup stage, on a worker thread: the camera must answer on the new session.
 */
class SetupCameraTask implements Runnable {
    private final MainActivity activity;
    private final FNDialog dialog;
    private final String ssid;

    SetupCameraTask(MainActivity activity, FNDialog dialog, String ssid) {
        this.activity = activity;
        this.dialog = dialog;
        this.ssid = ssid;
    }

    @Override
    public void run() {
        // check passes when the status is non-null and not "fail". Finalizing follows a pass and
        // the disconnect text follows a failure; next skips either if the switch has ended.
        if (SessionManager.check()) {
            SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showFinalizingProgress(this.dialog, this.ssid));
        } else {
            SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showDisconnectProgress(this.dialog, this.ssid));
        }
    }
}
