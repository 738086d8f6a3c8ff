/*
 * Defines the base for one-shot camera-protocol jobs that are run as a Runnable. A job reports
 * back to an OnResultListener, either directly or posted to its Activity's UI thread. The final
 * run() checks in order whether the job already ran, whether the application wants it purged, and
 * whether operations are allowed. It then times the subclass's onRun() under a Watchdog thread and
 * brackets it with startCmd/finishCmd. Two static flags are shared by every task: allowOp gates
 * all jobs except ID_CONNECT, and cmdFinish tells pollers whether a job is in progress.
 */
package com.zenlavik.ctrl;

import android.app.Activity;
import android.util.Log;

import com.zenlavik.cameraviewer.CameraViewerApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProtocolTask<R> implements Runnable {

  /**
   * Ids run from 0 to 29 with no gaps, although they are not declared in numeric order.
   */
  public static final int ID_CONNECT = 0;
  public static final int ID_CONFIG = 1;
  public static final int ID_TRAVERSE = 2;
  public static final int ID_GET_IMAGE = 3;
  public static final int ID_GET_VIDEO = 4;
  public static final int ID_ABORT_VIDEO = 5;
  public static final int ID_CAPTURE = 6;
  public static final int ID_DEL_FILES = 7;
  public static final int ID_CONFIG_VALUE = 8;
  public static final int ID_SWITCH_MODE = 9;
  public static final int ID_SET_VIDEO_SIZE = 10;

  public static final int ID_UPDATE_RECORD_TIME = 17;
  public static final int ID_EXIT = 15;

  public static final int ID_SET_VIDEO_TIMELAPSE = 18;
  public static final int ID_SET_PHOTO_TIMELAPSE = 19;
  public static final int ID_STOP_BURST_CAPTURE = 20;
  public static final int ID_UPDATE_SPACE_INFO = 21;
  public static final int ID_SET_ZOOM = 22;
  public static final int ID_HANDLE_VF_START = 23;
  public static final int ID_DEFAULT_SETTING = 24;

  public static final int ID_RTSP_CONNECT = 25;
  public static final int ID_RTSP_PLAY = 26;
  public static final int ID_RTSP_BIND = 27;
  public static final int ID_RTSP_CACHE = 28;
  public static final int ID_RTSP_INIT = 29;
  /**
   * Each name sits at the index equal to its constant's value, so IDS[17] is
   * "ID_UPDATE_RECORD_TIME". run() logs IDS[id], so an id outside 0..29 throws
   * ArrayIndexOutOfBoundsException inside its try block and takes the failure path.
   */
  public static final String[] IDS =
      new String[] {"ID_CONNECT", "ID_CONFIG", "ID_TRAVERSE", "ID_GET_IMAGE", "ID_GET_VIDEO",
          "ID_ABORT_VIDEO", "ID_CAPTURE", "ID_DEL_FILES", "ID_CONFIG_VALUE", "ID_SWITCH_MODE",
          "ID_SET_VIDEO_SIZE", "ID_SET_VIDEO_MODE", "ID_SET_VIDEO_MODE_2", "ID_UPDATE_STORAGE",
          "ID_FORMAT_SD", "ID_EXIT", "ID_CODE", "ID_UPDATE_RECORD_TIME", "ID_SET_VIDEO_TIMELAPSE",
          "ID_SET_PHOTO_TIMELAPSE", "ID_STOP_BURST_CAPTURE", "ID_UPDATE_SPACE_INFO", "ID_SET_ZOOM",
          "ID_HANDLE_VF_START", "ID_DEFAULT_SETTING", "ID_RTSP_CONNECT", "ID_RTSP_PLAY",
          "ID_RTSP_BIND", "ID_RTSP_CACHE", "ID_RTSP_INIT"};
  public static final int ID_SET_VIDEO_MODE = 11;
  public static final int ID_SET_VIDEO_MODE_2 = 12;
  public static final int ID_UPDATE_STORAGE = 13;
  public static final int ID_FORMAT_SD = 14;
  public static final int ID_CODE = 16;

  /**
   * Shared by all tasks; while false, run() silently skips every task except ID_CONNECT, and no
   * listener callback is made.
   */
  private static final AtomicBoolean allowOp = new AtomicBoolean(true);
  /**
   * Shared by all tasks; set false when a task starts its body and true only when that body
   * returns normally.
   */
  private static final AtomicBoolean cmdFinish = new AtomicBoolean(true); // default true
  /**
   * Set by cancel(); run() never reads it, so it only has an effect where an onRun()
   * implementation polls it.
   */
  protected final AtomicBoolean isCanceled = new AtomicBoolean();
  private final OnPtpTimedOutListener timeoutListener;
  /**
   * Milliseconds the Watchdog waits before reporting a timeout for this task.
   */
  private final int watchTime;
  protected final int id;
  /**
   * Passed with id to every listener callback and to the purge check; derived from id in the
   * constructor.
   */
  protected final int type;
  protected boolean cancelProcessed;
  /**
   * Makes each instance single-use; a second run() only logs an error.
   */
  protected boolean hasRan;
  protected boolean isUnique;
  protected OnResultListener<R> listener;
  protected boolean resultOnUiThread;

  private Activity act;

  public static void startCmd() {
    cmdFinish.set(false);
  }

  public static void finishCmd() {
    cmdFinish.set(true);
  }

  public static boolean getCmdFinish() {
    return cmdFinish.get();
  }

  public static void enableOps() {
    allowOp.set(true);
  }

  public static void disableOps() {
    allowOp.set(false);
  }

  /**
   * This constructor does all the field setup; the shorter overloads fill in resultOnUiThread =
   * true and watchTime = 60000 ms.
   */
  public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id,
      boolean singleton, boolean resultOnUiThread, int watchTime) {
    super();
    this.act = act;
    this.timeoutListener = timeoutListener;
    this.id = id;
    isUnique = singleton;
    this.resultOnUiThread = resultOnUiThread;

    // RTSP tasks are type 2, all others type 1
    if (id >= ID_RTSP_CONNECT)
      type = OnResultListener.TYPE_RTSP;
    else
      type = OnResultListener.TYPE_PTP;

    this.watchTime = watchTime;
  }

  public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id,
      boolean singleton) {
    this(act, timeoutListener, id, singleton, true);
  }

  public ProtocolTask(Activity act, OnPtpTimedOutListener timeoutListener, int id,
      boolean singleton, boolean resultOnUiThread) {
    this(act, timeoutListener, id, singleton, resultOnUiThread, 60000);
  }

  public int getId() {
    return id;
  }

  public void cancel() {
    isCanceled.set(true);
  }

  public void setOnResultListener(OnResultListener<R> listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    if (hasRan) {
      Log.e("PtpTask", "Attempting to run a task more than once");
      return;
    }

    // This check comes before hasRan is set, so a purged task is not marked as ran.
    if (CameraViewerApplication.getInstance().shouldPurge(type, id)) {
      Log.e("PtpTask", "Purging task type=" + type + ", id=" + id);
      return;
    }

    hasRan = true;
    // ID_CONNECT bypasses the disableOps() gate, so a connection can still be made while other
    // operations are blocked.
    if (allowOp.get() || id == ID_CONNECT) {
      try {
        // The watchdog starts counting before onRun(). If onRun() takes longer than watchTime, the
        // timeout listener fires even if the task completes later.
        final Watchdog dog = new Watchdog(timeoutListener, id, watchTime);
        startCmd();
        long startTime = System.currentTimeMillis();
        Log.w("PtpTask", "Task ID<" + IDS[id] + "> started");
        onRun();
        long endTime = System.currentTimeMillis();
        Log.w("PtpTask", "Task ID<" + IDS[id] + "> finished, time = " + (endTime - startTime) + " ms");

        // The watchdog is cancelled and cmdFinish reset only on a normal return from onRun().
        dog.cancel();
        finishCmd();
      } catch (RuntimeException e) {
        e.printStackTrace();
        if (listener != null)
          listener.onFailed(type, id, e.getMessage());
        throw e;
      }
    }
  }

  public abstract void onRun();

  /**
   * Does nothing without a listener. With resultOnUiThread, the call is posted through
   * Activity.runOnUiThread, which runs it at once if already on the UI thread. The failure and
   * progress helpers below follow the same pattern.
   */
  public void onSucceed(final R result) {
    if (listener == null) return;
    if (resultOnUiThread) {
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onSucceeded(type, id, result);
        }
      });
    } else
      listener.onSucceeded(type, id, result);
  }

  public void onFailed(final String failureCode) {
    if (listener == null) return;
    if (resultOnUiThread) {
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFailed(type, id, failureCode);
        }
      });
    } else
      listener.onFailed(type, id, failureCode);
  }

  /**
   * Same as onFailed(String) with a null failure code.
   */
  public void onFailed() {
    if (listener == null) return;
    if (resultOnUiThread) {
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFailed(type, id, null);
        }
      });
    } else
      listener.onFailed(type, id, null);
  }

  public void onProgressed(final int progress) {
    if (listener == null) return;
    if (resultOnUiThread) {
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onProgressed(type, id, progress);
        }
      });
    } else
      listener.onProgressed(type, id, progress);
  }

  /**
   * Receives the id of the task whose watchdog expired.
   */
  public static interface OnPtpTimedOutListener {
    void onPtpTimedOut(int id);
  }

  /**
   * A one-shot timer thread. It sleeps for sleepTime milliseconds and then calls the listener
   * unless cancel() was called first.
   */
  static class Watchdog extends Thread {
    private final AtomicBoolean canceled = new AtomicBoolean();
    private final OnPtpTimedOutListener listener;
    private final int id;
    private final int sleepTime;

    public Watchdog(OnPtpTimedOutListener listener, int id, int sleepTime) {
      this.listener = listener;
      this.id = id;
      this.sleepTime = sleepTime;
      Log.i(getClass().getSimpleName(), ">>> Watchdog listener=" + listener);
      // The thread is started only when there is a listener, so run() never sees a null listener.
      if (listener != null) start();
    }

    public Watchdog(OnPtpTimedOutListener listener, int id) {
      this(listener, id, 60000);
    }

    /**
     * Only sets a flag and does not interrupt the sleep; the thread still waits the full sleepTime
     * and then exits quietly.
     */
    public void cancel() {
      canceled.set(true);
    }

    @Override
    public void run() {
      try {
        sleep(sleepTime);
      } catch (InterruptedException e) {
        // An interrupt ends the sleep early, and the timeout is still reported unless cancel() was
        // called.
        e.printStackTrace();
      }
      if (!canceled.get()) {
        listener.onPtpTimedOut(id);
      }
    }
  }
}
