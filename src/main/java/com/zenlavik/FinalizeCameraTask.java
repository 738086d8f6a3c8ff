package com.zenlavik;

import com.zenlavik.widget.FNDialog;

/**
 * Last stage, on a worker thread: saves the camera's network as a camera and as the latest one,
 * loads the camera's settings into the drawer, then shows the switch as done.
 */
class FinalizeCameraTask implements Runnable {
    private final MainActivity activity;
    private final FNDialog dialog;
    private final String ssid;

    FinalizeCameraTask(MainActivity activity, FNDialog dialog, String ssid) {
        this.activity = activity;
        this.dialog = dialog;
        this.ssid = ssid;
    }

    @Override
    public void run() {
        String camera = this.ssid != null ? this.ssid : this.activity.wifiManager.getConnectedSsid();
        if (camera != null) {
            this.activity.wifiManager.addCamera(camera);
            MyApplication.getPreferences().edit().putString("latest_ssid", camera).apply();
        }
        SideMenuFragment.refreshMenuWith(false);
        SwitchCameraTask.next(this.activity, this.dialog, () -> this.activity.showConnectedProgress(this.dialog, this.ssid));
    }
}
