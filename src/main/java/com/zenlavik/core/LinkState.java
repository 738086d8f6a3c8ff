package com.zenlavik.core;

import android.content.Context;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.util.WifiController;

/**
 * Whether the camera link is up: a session through the application's camera protocol, over a
 * saved camera's network.
 */
public class LinkState {
    private static Context context;

    public static void init(Context current) {
        context = current.getApplicationContext();
    }

    /**
     * anyNetwork also counts a session over a network that is not a saved camera's (the hotspot).
     */
    public static boolean isActive(boolean anyNetwork) {
        return CameraViewerApplication.getInstance().getJsonProtocol().isConnected()
                && (anyNetwork || WifiController.getInstance(context).isConnectedToCamera());
    }
}
