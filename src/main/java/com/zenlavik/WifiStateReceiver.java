package com.zenlavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On Wi-Fi, connectivity and hotspot changes the drawer shows the networks and the linked camera
 * anew. Broadcasts that arrive while MainActivity is launching are left alone.
 */
class WifiStateReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    WifiStateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppStatus.isLaunching() || this.activity.isFinishing()) {
            return;
        }
        SideMenuFragment.refreshMenuWith(false);
    }
}
