/*
 * Subclasses the viewer package's starter activity here, adding no members of its own.
 */
package com.zenlavik.camera;

public class StarterActivity extends com.zenlavik.cameraviewer.StarterActivity {
}
