package com.zenlavik;

/**
 * Ends the 2 seconds in which a second Back leaves MainActivity.
 */
class BackPressResetTask implements Runnable {
    private final MainActivity activity;

    BackPressResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.backPressed = false;
    }
}
