/*
 * Subclasses CameraViewerApplication under this package without adding or overriding anything.
 */
package com.zenlavik.camera;

import com.zenlavik.cameraviewer.CameraViewerApplication;

public class CameraApplication extends CameraViewerApplication {
}
