/*
 * Stand-in for org.videolan.vlc.AudioServiceController, the client of the renderer's playback
 * service. It keeps the queue of media locations and the context bound to the service, hands the
 * current media to LibVLC to play and, as the service does when a video starts while no player
 * screen is bound, opens the live-view screen (org.videolan.vlc.gui.video.VideoPlayerActivity).
 */
package org.videolan.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AudioServiceController {
	private static final String VIDEO_PLAYER = "org.videolan.vlc.gui.video.VideoPlayerActivity";
	private static final String MEDIA_PLAYER = "org.videolan.vlc.gui.video.MediaPlayerActivity";

	private static AudioServiceController sInstance;

	private final ArrayList<String> media = new ArrayList<String>();
	private int current = -1;
	private Context bound;

	public static synchronized AudioServiceController getInstance() {
		if (sInstance == null)
			sInstance = new AudioServiceController();
		return sInstance;
	}

	public synchronized void bindAudioService(Context context) {
		bound = context;
	}

	public void append(String mrl) {
		ArrayList<String> l = new ArrayList<String>();
		l.add(mrl);
		append(l);
	}

	/** Queues the media and plays the first of them. */
	public void append(List<String> mrls) {
		if (mrls.isEmpty())
			return;
		final Context ctx;
		synchronized (this) {
			current = media.size();
			media.addAll(mrls);
			ctx = bound;
		}
		LibVLC lib = LibVLC.getExistingInstance();
		if (lib == null) {
			try {
				lib = LibVLC.getInstance();
			} catch (LibVlcException e) {
				e.printStackTrace();
				return;
			}
		}
		// The player screen opens when a video starts, not when the one playing is queued again.
		boolean started = !(lib.isPlaying() && mrls.get(0).equals(lib.getMrl()));
		lib.playMRL(mrls.get(0));
		// A finished client no longer holds the service, so it opens nothing.
		if (!started || ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing()))
			return;
		String name = ctx.getClass().getName();
		if (!name.equals(VIDEO_PLAYER) && !name.equals(MEDIA_PLAYER)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent().setClassName(ctx, VIDEO_PLAYER);
					if (!(ctx instanceof Activity))
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(i);
				}
			});
		}
	}

	/** Stops playback and empties the queue. */
	public void stop() {
		synchronized (this) {
			media.clear();
			current = -1;
		}
		LibVLC lib = LibVLC.getExistingInstance();
		if (lib != null)
			lib.playMRL(null);
	}

	public synchronized String getCurrentMediaLocation() {
		return current < 0 || current >= media.size() ? null : media.get(current);
	}
}
