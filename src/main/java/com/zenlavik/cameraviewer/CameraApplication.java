/*
 * Subclasses CameraViewerApplication within the same package, adding no members of its own.
 */
package com.zenlavik.cameraviewer;

public class CameraApplication extends CameraViewerApplication {
}
