/*
 * Subclasses the viewer package's image view activity here, adding no members.
 */
package com.zenlavik.camera;

public class ImageViewActivity extends com.zenlavik.cameraviewer.ImageViewActivity {
}
