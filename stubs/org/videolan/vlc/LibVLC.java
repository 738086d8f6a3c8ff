/*
 * Stand-in for org.videolan.vlc.LibVLC, the native (JNI) video renderer of the player layer.
 * It keeps the renderer's state: the output mode, the media handed to it, whether it plays, is
 * paused or stopped. It decodes and draws nothing.
 * While the system property "org.videolan.vlc.unavailable" is true, getInstance() fails, as the
 * native library does on a device it cannot load on.
 */
package org.videolan.vlc;

import android.view.Surface;

public class LibVLC {
	public static final int MODE_NORMAL = 0, MODE_SAVE_LOCAL = 1, MODE_FORWARD = 2;
	public static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;

	private static LibVLC sInstance;
	/** Output mode asked for; it takes effect when the renderer is (re)started. */
	private static int sMode = MODE_NORMAL;

	private int mode, state = STOPPED;
	private String mrl;

	private LibVLC() {
		init();
	}

	private void init() {
		mode = sMode;
		state = STOPPED;
	}

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (Boolean.getBoolean("org.videolan.vlc.unavailable"))
			throw new LibVlcException("LibVLC native library is not available");
		if (sInstance == null)
			sInstance = new LibVLC();
		return sInstance;
	}

	public static synchronized LibVLC getExistingInstance() {
		return sInstance;
	}

	/** Stops the renderer and starts it again in the output mode last set. */
	public static synchronized void restart() {
		if (sInstance != null)
			sInstance.init();
	}

	public static void setModeNormal() {
		sMode = MODE_NORMAL;
	}

	public static void setModeSaveLocal(String file) {
		sMode = MODE_SAVE_LOCAL;
	}

	public static void setModeForward(String protocol, int port, String file) {
		sMode = MODE_FORWARD;
	}

	/** The mode the running renderer was started in. */
	public int getMode() {
		return mode;
	}

	/** Called by the player service with the media it is to play; null drops the current media. */
	public synchronized void playMRL(String mrl) {
		this.mrl = mrl;
		state = mrl == null ? STOPPED : PLAYING;
	}

	public synchronized String getMrl() {
		return mrl;
	}

	/** Plays the current media again; without media there is nothing to play. */
	public synchronized void play() {
		if (mrl != null)
			state = PLAYING;
	}

	public synchronized void pause() {
		if (state == PLAYING)
			state = PAUSED;
	}

	public synchronized void stop() {
		state = STOPPED;
	}

	public synchronized boolean isPlaying() {
		return state == PLAYING;
	}

	public void setNetworkCache(int networkCache) {
	}

	public void attachSurface(Surface surface, Object player, int width, int height) {
	}

	public void detachSurface() {
	}

	/** Decoding an H.264 key frame is the native decoder's work: the stand-in returns no picture. */
	public byte[] decodeIdr(byte[] data, int len) {
		return null;
	}
}
