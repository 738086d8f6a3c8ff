package com.zenlavik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the drawer's updates posted from worker threads on the main thread.
 */
class SideMenuHandler extends Handler {

    SideMenuHandler(SideMenuFragment fragment) {
        super(Looper.getMainLooper());
    }
}
