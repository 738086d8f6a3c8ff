/*
 * Posted runnable that asks the user to confirm a camera switch. OK calls switchCamera with the
 * stored network and reconnect flag; Cancel only closes the dialog.
 */
package com.zenlavik;

import android.app.AlertDialog;

/**
 * Asks whether to switch to the camera; OK starts the switch.
 */
class SwitchPromptTask implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final String message;
    private final String ssid;
    private final boolean reconnect;

    SwitchPromptTask(MainActivity activity, String title, String message, String ssid, boolean reconnect) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.ssid = ssid;
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        // A prompt posted after the activity began finishing is dropped rather than shown.
        if (this.activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this.activity).setTitle(this.title).setMessage(this.message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> this.activity.switchCamera(this.ssid, this.reconnect))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
