/*
 * Wraps a shared LibVLC player and the AudioServiceController playlist for viewing the camera's
 * RTSP stream. Connect, play, cache, restart and bind operations are wrapped in ProtocolTask jobs
 * with ID_RTSP_* ids and handed to CameraViewerApplication.submitTask, which returns a Future.
 * Direct calls such as pause, stop and attachSurface run on the caller's thread. All access to the
 * player is serialized by locking on the mLibVLC object itself. init(), reInit() or setLibVlc()
 * must therefore supply a non-null player before any method that locks it, or the synchronized
 * statement throws NullPointerException.
 */
package com.zenlavik.ctrl;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.ProtocolTask.OnPtpTimedOutListener;
import com.zenlavik.foundation.ExtendedActivity;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.gui.video.MediaPlayerActivity;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class RtspProtocol {

  /**
   * Serves both as the player and as the lock for every player call; replaced by setLibVlc, init
   * and reInit.
   */
  LibVLC mLibVLC;

    public Future connect(Activity act, final OnPtpTimedOutListener timeoutListener,
            OnResultListener<Object> listener) {
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
                ProtocolTask.ID_RTSP_CONNECT, true) {
            @Override
            public void onRun() {
                AudioServiceController c = AudioServiceController.getInstance();
                ArrayList<String> media = new ArrayList<String>();
                String uri = "rtsp://" + CameraViewerApplication.getDeviceIP() + "/live";
                Log.d("RtspProtocol", "(no uri)RTSP Play Uri = " + uri);
                media.add(uri);
                c.append(media);
                onSucceed(null);
            }
        };
        task.setOnResultListener(listener);
        return CameraViewerApplication.getInstance().submitTask(task);
    }

    /**
     * Same as the other connect, but with a caller-supplied URI.
     */
    public Future connect(Activity act, final OnPtpTimedOutListener timeoutListener,
            OnResultListener<Object> listener, final String uri) {
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
                ProtocolTask.ID_RTSP_CONNECT, true) {
            @Override
            public void onRun() {
                AudioServiceController c = AudioServiceController.getInstance();
                ArrayList<String> media = new ArrayList<String>();
                Log.d("RtspProtocol", "RTSP Play Uri = " + uri);
                // The empty-string concatenation turns a null uri into the literal text "null".
                media.add("" + uri);
                c.append(media);
                onSucceed(null);
            }
        };
        task.setOnResultListener(listener);
        return CameraViewerApplication.getInstance().submitTask(task);
    }

  public void setLibVlc(LibVLC mLibVLC) {
    this.mLibVLC = mLibVLC;
  }


  public LibVLC getLibVlc() {
    return mLibVLC;
  }

  /**
   * Lock on the player so this call cannot interleave with a play task running on another thread.
   */
  public void pause() {
    synchronized (mLibVLC) {
      mLibVLC.pause();
    }
  }

  private void stop() {
    synchronized (mLibVLC) {
      mLibVLC.stop();
    }
  }

  /**
   * The activity argument is not used; this only delegates to the private stop().
   */
  public void stop(ExtendedActivity act) {
    stop();
  }

  /**
   * Sets keep-screen-on on the surface via the UI thread, since views must be touched there. It
   * then submits a task that appends the default live URI and plays, both under the player lock.
   * No result listener is set.
   */
  public Future<?> play(final ExtendedActivity act, final OnPtpTimedOutListener timeoutListener, final SurfaceView mSurface) {

    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mSurface.setKeepScreenOn(true);
      }
    });

    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_PLAY, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          AudioServiceController c = AudioServiceController.getInstance();
          ArrayList<String> media = new ArrayList<String>();
          String uri = "rtsp://" + CameraViewerApplication.getDeviceIP() + "/live";
          media.add(uri);
          c.append(media);
          mLibVLC.play();
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Same as the surface variant of play, without touching any view.
   */
  public Future<?> play(final ExtendedActivity act, final OnPtpTimedOutListener timeoutListener) {

    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_PLAY, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          AudioServiceController c = AudioServiceController.getInstance();
          ArrayList<String> media = new ArrayList<String>();
          String uri = "rtsp://" + CameraViewerApplication.getDeviceIP() + "/live";
          media.add(uri);
          c.append(media);
          mLibVLC.play();
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Plays a caller-supplied URI instead of the default live address; a null uri is appended as
   * "null".
   */
  public Future<?> play(final ExtendedActivity act, final OnPtpTimedOutListener timeoutListener, final String uri) {

    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_PLAY, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          AudioServiceController c = AudioServiceController.getInstance();
          ArrayList<String> media = new ArrayList<String>();
          media.add("" + uri);
          c.append(media);
          mLibVLC.play();
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * The value is handed straight to LibVLC.setNetworkCache inside a task; no range is checked
   * here.
   */
  public Future<?> setNetworkCache(final ExtendedActivity act, final OnPtpTimedOutListener timeoutListener, final int value) {
    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_CACHE, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          mLibVLC.setNetworkCache(value);
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Starts playback and launches a fail-safe thread. About one second later, that thread checks
   * whether the player is playing and whether the activity has flagged a stream failure; if either
   * check fails, it calls connect() again.
   */
  public Future<?> restart(final VideoPlayerActivity act, final OnPtpTimedOutListener timeoutListener, final OnResultListener<Object> listener) {
    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_PLAY, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          mLibVLC.play();
          // reconnect if the stream is not up after a second
          new Thread() {
            // This thread is started while the task holds the player lock, so its own synchronized
            // block waits until the task has released it.
            public void run() {
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              final boolean isPlaying;
              final int streamState;
              synchronized (mLibVLC) {
                isPlaying = mLibVLC.isPlaying();
                // 0 means the activity reported a failed stream, 1 means it did not.
                streamState = act.streamFailed.get() ? 0 : 1;
              }
              Log.i("RtspProtocol", "fail-safe RTP reconnect initiated, mLibVLC.isPlaying()=" + isPlaying + ", !act.streamFailed.get()=" + (streamState == 1));
              if (!isPlaying || streamState == 0) {
                Log.i("RtspProtocol", "fail-safe RTP reconnect initiated");
                // connect() submits a new ID_RTSP_CONNECT task that re-appends the live URI to the
                // playlist and reports to the same listener.
                connect(act, timeoutListener, listener);
              }
            }
          }.start();
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Variant for MediaPlayerActivity. Its fail-safe check uses only isPlaying(), so a reconnect
   * happens only when the player is not playing after about one second.
   */
  public Future<?> restart(final MediaPlayerActivity act, final OnPtpTimedOutListener timeoutListener, final OnResultListener<Object> listener) {
    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_PLAY, true) {
      @Override
      public void onRun() {
        synchronized (mLibVLC) {
          mLibVLC.play();
          // reconnect if the stream is not up after a second
          new Thread() {
            public void run() {
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
              }
              final boolean isPlaying;
              synchronized (mLibVLC) {
                isPlaying = mLibVLC.isPlaying();
              }
              Log.i("RtspProtocol", "fail-safe RTP reconnect initiated, mLibVLC.isPlaying()=" + isPlaying + ", !act.streamFailed.get()=" + isPlaying);
              if (!isPlaying) {
                Log.i("RtspProtocol", "fail-safe RTP reconnect initiated");
                connect(act, timeoutListener, listener);
              }
            }
          }.start();
        }
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Binds the activity to the audio service from the task thread rather than the caller's thread.
   */
  public Future<?> bindService(final VideoPlayerActivity act, final OnPtpTimedOutListener timeoutListener) {
    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_BIND, true) {
      @Override
      public void onRun() {
        AudioServiceController.getInstance().bindAudioService(act);
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }


  public Future<?> bindService(final MediaPlayerActivity act, final OnPtpTimedOutListener timeoutListener) {
    final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener,
            ProtocolTask.ID_RTSP_BIND, true) {
      @Override
      public void onRun() {
        AudioServiceController.getInstance().bindAudioService(act);
      }
    };
    return CameraViewerApplication.getInstance().submitTask(task);
  }

  /**
   * Throws NullPointerException if no player has been set, because the lock object is null.
   */
  public boolean isPlaying() {
    synchronized (mLibVLC) {
      return mLibVLC.isPlaying();
    }
  }

  public void attachSurface(Surface surface, VideoPlayerActivity videoPlayerActivity, int surfaceWidth, int surfaceHeight) {
    synchronized (mLibVLC) {
      mLibVLC.attachSurface(surface, videoPlayerActivity, surfaceWidth, surfaceHeight);
    }
  }

  public void attachSurface(Surface surface, MediaPlayerActivity mediaPlayerActivity, int surfaceWidth, int surfaceHeight) {
    synchronized (mLibVLC) {
      mLibVLC.attachSurface(surface, mediaPlayerActivity, surfaceWidth, surfaceHeight);
    }
  }

  /**
   * This is the only player method here that tolerates a missing player: with no player it does
   * nothing.
   */
  public void detachSurface() {
    if (mLibVLC != null) {
      synchronized (mLibVLC) {
        mLibVLC.detachSurface();
      }
    }
  }

  /**
   * If LibVLC cannot be created, the exception is only printed and mLibVLC keeps its previous
   * value.
   */
  public void init() {
    try {
      mLibVLC = LibVLC.getInstance();
    } catch (LibVlcException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reuses an existing LibVLC by restarting it, or creates one with init() when none exists. In
   * both cases it re-reads the existing instance, so the field and the return value match what
   * LibVLC reports afterwards.
   */
  public LibVLC reInit() {
    mLibVLC = LibVLC.getExistingInstance();
    if(mLibVLC == null)
    {
      init();
    }
    else {
      LibVLC.restart();
    }
    mLibVLC = LibVLC.getExistingInstance();
    return mLibVLC;
  }

  /**
   * Always returns 1f. It still takes the player lock, so it needs a non-null player.
   */
  public float getRate() {
    synchronized (mLibVLC) {
      return 1f;
    }
  }

  /**
   * Appends a URI to the playlist immediately on the caller's thread, without a task, the player
   * lock or starting playback.
   */
  public void setUri(String uri) {
    AudioServiceController c = AudioServiceController.getInstance();
    ArrayList<String> media = new ArrayList<String>();
    media.add(uri);
    c.append(media);
  }

}
