package com.zenlavik.core;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;

import java.util.concurrent.TimeUnit;

/**
 * The camera session, held by the application's camera protocol.
 */
public class SessionManager {

    /**
     * Drops the commands still queued for an earlier camera and lets commands run again (leaving
     * the camera screens stops them).
     */
    public static void init() {
        CameraViewerApplication.getInstance().purgeAllTasks();
        ProtocolTask.enableOps();
    }

    /**
     * Opens a session with the camera at the application's device address and waits for it.
     * Runs on a worker thread.
     */
    public static boolean connect() {
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        try {
            json.connect(null, null, false, 0).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
        return json.isConnected();
    }

    /**
     * Whether the camera answers on the session: it reports its mode.
     */
    public static boolean check() {
        String status = CameraViewerApplication.getInstance().getJsonProtocol().getAppStatus();
        return status != null && !status.equals("fail");
    }

    /**
     * Stops the camera's event and battery polling, and drops queued commands.
     */
    public static void pause() {
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        json.stopCheckEvent();
        json.stopUpdateBattery();
        CameraViewerApplication.getInstance().purgeAllTasks();
    }
}
