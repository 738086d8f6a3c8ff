/*
 * Subclasses the viewer package's alarm receiver under this package, adding no members.
 */
package com.zenlavik.camera;

public class AlarmReceiver extends com.zenlavik.cameraviewer.AlarmReceiver {
}
