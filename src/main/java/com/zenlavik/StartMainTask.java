/*
 * Timer task that ends the splash screen. It runs on the timer's thread and posts to the UI
 * thread, which opens MainActivity and finishes the splash.
 */
package com.zenlavik;

import android.content.Intent;

import java.util.TimerTask;

/**
 * Ends the splash: opens MainActivity, unless the splash was left before.
 */
class StartMainTask extends TimerTask {
    private final StartActivity activity;

    StartMainTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(() -> {
            // If the splash is already finishing, for example after Back, nothing is opened.
            if (!this.activity.isFinishing()) {
                this.activity.startActivity(new Intent(this.activity, MainActivity.class));
                this.activity.finish();
            }
        });
    }
}
