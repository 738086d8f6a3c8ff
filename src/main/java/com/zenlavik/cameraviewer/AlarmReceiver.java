package com.zenlavik.cameraviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavik.config.VersionManager;

/**
 * Starts the app's starter activity in a new task when the alarm fires.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final int NOTIFICATION = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent starterIntent = new Intent(context, VersionManager.getStarter());
        // A receiver's context is not an activity, so starting an activity from it without
        // NEW_TASK throws.
        starterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starterIntent);
    }
}
