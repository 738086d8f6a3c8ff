package com.zenlavik.video;

import com.zenlavik.camera.CameraApplication;

/**
 * The application base that MyApplication extends: the camera application, so that one
 * Application serves both the camera screens and MyApplication's callers.
 */
public class VideoApplication extends CameraApplication {
}
