/*
 * Subclasses the viewer package's gallery activity here, adding no members of its own.
 */
package com.zenlavik.camera;

public class GalleryActivity extends com.zenlavik.cameraviewer.GalleryActivity {
}
