package com.zenlavik;

import com.zenlavik.camera.R;
import com.zenlavik.widget.FNDialog;

/**
 * First stage of a camera switch, on a worker thread: joins the camera's Wi-Fi network when the
 * phone is on another one (or always, to reconnect), then goes on to configuring. The 5 second
 * timeout armed by showSwitchingProgress fails a join that does not complete.
 */
class SwitchCameraTask implements Runnable {
    private final MainActivity activity;
    private final boolean reconnect;
    private final FNDialog dialog;
    private final String ssid;

    SwitchCameraTask(MainActivity activity, boolean reconnect, FNDialog dialog, String ssid) {
        this.activity = activity;
        this.reconnect = reconnect;
        this.dialog = dialog;
        this.ssid = ssid;
    }

    /**
     * A switch has ended once a timeout or failure showed the disconnect text, once a newer switch
     * replaced its dialog, or once the activity is finishing.
     */
    static boolean isRunning(MainActivity activity, FNDialog dialog) {
        return !activity.isFinishing() && dialog == activity.switchDialog && dialog.isOpen() && !activity.getString(R.string.msg_camera_disconnect).equals(dialog.getMessage());
    }

    /**
     * Runs the next stage on the UI thread while the switch has not ended.
     */
    static void next(final MainActivity activity, final FNDialog dialog, final Runnable stage) {
        activity.runOnUiThread(() -> {
            if (isRunning(activity, dialog)) {
                stage.run();
            }
        });
    }

    @Override
    public void run() {
        if (this.ssid != null && (this.reconnect || !this.ssid.equals(this.activity.wifiManager.getConnectedSsid()))) {
            next(this.activity, this.dialog, () -> this.activity.showSwitchingProgress(this.dialog, this.ssid));
            if (!this.activity.wifiManager.connect(this.ssid)) {
                next(this.activity, this.dialog, () -> this.activity.showDisconnectProgress(this.dialog, this.ssid));
                return;
            }
            while (!this.ssid.equals(this.activity.wifiManager.getConnectedSsid())) {
                if (!isRunning(this.activity, this.dialog)) {
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        next(this.activity, this.dialog, () -> this.activity.showConfiguringProgress(this.dialog, this.ssid));
    }
}
