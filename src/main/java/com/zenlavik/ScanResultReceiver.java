package com.zenlavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * New Wi-Fi scan results: the drawer lists the networks in range anew.
 */
class ScanResultReceiver extends BroadcastReceiver {
    private final SideMenuFragment fragment;

    ScanResultReceiver(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new RefreshOptionsTask(this.fragment).run();
    }
}
