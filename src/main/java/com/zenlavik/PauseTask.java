package com.zenlavik;

import com.zenlavik.core.SessionManager;

/**
 * While MainActivity is paused the camera link stays open but idle.
 */
class PauseTask implements Runnable {

    PauseTask(MainActivity activity) {
    }

    @Override
    public void run() {
        SessionManager.pause();
    }
}
