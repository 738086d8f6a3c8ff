/*
 * Subclasses the viewer package's Wi-Fi activity here, adding no members of its own.
 */
package com.zenlavik.camera;

public class WifiActivity extends com.zenlavik.cameraviewer.WifiActivity {
}
