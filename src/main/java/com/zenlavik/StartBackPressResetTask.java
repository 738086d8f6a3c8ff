package com.zenlavik;

import java.util.TimerTask;

/**
 * Ends the 2 seconds in which a second Back leaves the splash.
 */
class StartBackPressResetTask extends TimerTask {
    private final StartActivity activity;

    StartBackPressResetTask(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.backPressed = false;
    }
}
