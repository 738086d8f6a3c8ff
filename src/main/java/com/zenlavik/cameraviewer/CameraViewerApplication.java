/*
 * Holds process-wide state for a camera viewer app and links the camera protocol layer to the
 * screens. It owns one JSON and one RTSP protocol object. It also owns a single-thread executor
 * fed by a 128-slot queue, through which protocol tasks run one at a time. Protocol events arrive
 * through the EventListener methods and are passed on to the registered listeners. The static
 * file-path helpers go through the static instance, so they work only after the application object
 * has been constructed. UI, download, recording and storage flags are kept as plain fields or
 * atomics for screens to set and read.
 */
package com.zenlavik.cameraviewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.ctrl.RtspProtocol;
import com.zenlavik.foundation.BaseApplication;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.vlc.BitmapCache;

public class CameraViewerApplication extends BaseApplication implements JsonProtocol.EventListener {

	public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";
	/**
	 * Set in both the constructor and onCreate; every static accessor below reads it.
	 */
	private static CameraViewerApplication instance;
    public static final String  wifiConf = "wifi.conf";
	public static final String 	newWifiConf = "newWifi.conf";
    public static final String  logoFile = "logo.jpg";
	private static final JsonProtocol json = new JsonProtocol();
	private static final RtspProtocol rtsp = new RtspProtocol();
	/**
	 * Static, so its marks survive restartPtpExecutor and are shared by every caller; each (type,
	 * taskId) pair appears at most once.
	 */
	private static final ArrayList<PurgeTask> purgeList = new ArrayList<PurgeTask>();
	private boolean isFullImage, isDownloading, isExiting, properStop;
    /**
     * Default camera address, replaced through setDeviceIP; all access goes through static
     * synchronized methods.
     */
    private static String deviceIP = "192.168.42.1";
	private int cameraApId;
	private List<Activity> activityList = new LinkedList<Activity>();

	/** listeners */
	private final ArrayList<JsonProtocol.EventListener> listeners = new ArrayList<JsonProtocol.EventListener>();

	/** task executor */
	private final ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(128);
	/**
	 * Built on taskQueue so the queue object outlives executor restarts; submitTask,
	 * restartPtpExecutor, getPtpQueueSize and purgeAllTasks all lock on that same queue.
	 */
	private ThreadPoolExecutor taskExe = getNewPtpExecutor(taskQueue);
	
	/** function for UI */
    private boolean isVideoPreviewMode = false;
    private boolean isStoppingVideo;
    /** status for UI */
	public final int LOCK_VFSTART = 0;
	public final int LOCK_VFSTOP = 1;
	public final int LOCK_MODEKEY_VFSTOP = 2;
	public final int LOCK_REFRESH_RTSP_CONNECTION = 3;
	public final int LOCK_HDMI = 4;
    /**
     * Holds one of the LOCK_ values above and starts at LOCK_VFSTART (0).
     */
    private int isLockUI = LOCK_VFSTART;
	public final int GALLERY_MODE_ENTERING = 0;
	public final int GALLERY_MODE_ENTER = 1;
	public final int GALLERY_MODE_EXITING = 2;
	public final int GALLERY_MODE_EXIT = 3;
	/**
	 * Holds one of the GALLERY_MODE_ values and starts as GALLERY_MODE_EXIT.
	 */
	private int isGalleryMode = GALLERY_MODE_EXIT;
	public final AtomicBoolean storageAvailable = new AtomicBoolean(true);
	public final AtomicBoolean cardOut = new AtomicBoolean();
	public final AtomicBoolean cardError = new AtomicBoolean();
	/**
	 * Stays -1 until a value is set, so readers can tell that no battery level has been reported
	 * yet.
	 */
	public final AtomicInteger battery = new AtomicInteger(-1);
	public final AtomicBoolean streamOnlined = new AtomicBoolean();
    public final AtomicBoolean setDefaultCacheDone = new AtomicBoolean(false);

    /**
     * Reads the companion file named after f with "_date" appended and returns up to its first 25
     * bytes as a trimmed string. If the companion file is missing or empty, the fixed default
     * string is returned. I/O errors are printed, not thrown.
     */
    public static String getCacheDate(File f) {
        String ret = "1911-01-01";
        File dateFile = new File(f + "_date");
        if (dateFile.exists() && dateFile.length() != 0) {
            byte[] buffbyte = new byte[25];
            BufferedInputStream dateIs;
            int result = 0;
            try {
                dateIs = new BufferedInputStream(new FileInputStream(f + "_date"));
                try {
                    result = dateIs.read(buffbyte);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    dateIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A result of -1 means nothing was read, so the default is kept. A read shorter than
            // 25 bytes leaves trailing zero bytes, and trim removes them.
            if (result != -1) {
                ret = new String(buffbyte);
                ret = ret.trim();
            }
        }
        return ret;
    }

	/**
	 * All three config paths resolve under getCacheDir, which this class maps to the external
	 * cache directory.
	 */
	public static File getWifiConfFile() {
		return new File(instance.getCacheDir(), wifiConf);
	}

	public static File getNewWifiConfFile() {
		return new File(instance.getCacheDir(), newWifiConf);
	}

    public static File getLogSourceFile() {
        return new File(instance.getCacheDir(), logoFile);
    }

	/**
	 * When the JSON protocol's download size is 0 and the image has a small video, the small-video
	 * name replaces the full name. The thumbnail flag overrides both with the preview name.
	 * Example: download size 0, small video present, thumbnail false gives the small-video name in
	 * the cache directory.
	 */
	public static File getCacheSourceFile(JsonProtocol.ImageRef ir, boolean thumbnail) {
	    String fileName = ir.getFileName();
	    if(json.getDownloadSize()==0 && ir.getHasSmallVideo()) {
            fileName = ir.getSmallVideoName();
        }
		return new File(instance.getCacheDir(), thumbnail ? ir.getPreviewFileName() : fileName);
	}

    /**
     * Unlike getCacheSourceFile, this never switches to the small-video name; it appends "_info"
     * to either the preview name or the full file name.
     */
    public static File getCacheSourceData(JsonProtocol.ImageRef ir, boolean thumbnail) {
        String fileName = ir.getFileName();
        return new File(instance.getCacheDir(),
                thumbnail ? ir.getPreviewFileName() + "_info" : fileName+"_info");
    }

	/**
	 * Here the caller's small flag, not the download size, decides whether the small-video name
	 * replaces the full file name.
	 */
	public static File getDcimSourceFile(JsonProtocol.ImageRef ir, boolean thumbnail, boolean small) {
		String fileName = ir.getFileName();
		if (small && ir.getHasSmallVideo()) {
			fileName = ir.getSmallVideoName();
		}
		return new File(instance.getDcimDir(), thumbnail ? ir.getPreviewFileName() : fileName);
	}

	/**
	 * Makes the same name choice as getCacheSourceFile, but inside the app's DCIM folder.
	 */
	public static File getDcimSourceFile(JsonProtocol.ImageRef ir, boolean thumbnail) {
		String fileName = ir.getFileName();
		if (json.getDownloadSize()==0 && ir.getHasSmallVideo()) {
			fileName = ir.getSmallVideoName();
		}
		return new File(instance.getDcimDir(), thumbnail ? ir.getPreviewFileName() : fileName);
	}

	public static File getDcimSourceFile(String fileName) {
		return new File(instance.getDcimDir(), fileName);
	}

	/**
	 * One core thread and one maximum thread mean protocol tasks run strictly one at a time, in
	 * queue order. With a bounded queue and the default rejection policy, submit throws
	 * RejectedExecutionException once the queue is full; submitTask avoids that by trimming the
	 * queue first. The overrides only delegate, apart from the log line after each task.
	 */
	private static ThreadPoolExecutor getNewPtpExecutor(ArrayBlockingQueue ptpQueue) {
		return new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ptpQueue,
				new MyThreadFactory()) {
			@Override
			public boolean remove(Runnable task) {
				return super.remove(task);
			}

			@Override
			public void purge() {
				super.purge();
			}

			@Override
			protected void beforeExecute(final Thread t, final Runnable r) {
				super.beforeExecute(t, r);
			}

			@Override
			public void afterExecute(final Runnable r, final Throwable t) {
				Log.e("ThreadPoolExecutor", "ASYNC afterExecute");
				super.afterExecute(r, t);
			}
		};
	}

	public static CameraViewerApplication getInstance() {
		return instance;
	}

	/**
	 * Setting instance here makes the static helpers usable before onCreate runs.
	 */
	public CameraViewerApplication() {
		super();
		instance = this;
	}

    /**
     * Fixed stream settings; they are final and exposed only through the getters below.
     */
    private final int rtspWidth = 640, rtspHeight = 360, rtspQuality = 50, rtspBitrate = 3000000;

    public int getRtspWidth() {
        return rtspWidth;
    }

    public int getRtspHeight() {
        return rtspHeight;
    }

    public int getRtspQuality() {
        return rtspQuality;
    }

    public int getRtspBitrate() {
        return rtspBitrate;
    }

    @SuppressWarnings("deprecation")
	public boolean isConnected() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Checks only the Wi-Fi network, through the deprecated per-type lookup, and counts a
		// connection still being set up as connected.
		return networkInfo.isConnectedOrConnecting();
	}

	public void setCameraApId(int id) {
		cameraApId = id;
	}

	public int getCameraApId() {
		return cameraApId;
	}

	/**
	 * Purging first drops cancelled futures so they stop taking queue slots. When fewer than 2
	 * slots remain (127 or more of 128 queued), the two oldest pending tasks are discarded so the
	 * new one fits. Those discarded tasks never run and their futures never complete. The queue
	 * stays locked from the trim through the submit.
	 */
	public synchronized Future<?> submitTask(ProtocolTask task) {
		taskExe.purge();
		synchronized (taskQueue) {
			if (taskQueue.remainingCapacity() < 2) {
				// -- If queue is full (128),
				// -- the newly added task will be added to the bottom of queue
				// --, but old tasks on the top of the queue should be removed
				taskQueue.remove();
				// Two removals make room for this task plus one more; remove() cannot fail here,
				// because at least 127 entries are queued.
				taskQueue.remove();
			}
			return taskExe.submit(task);
		}
	}

	/**
	 * shutdownNow interrupts the running task and drains the queued ones, which never run. The
	 * same queue object is then cleared and handed to a fresh executor, so later locks and size
	 * checks keep working on it.
	 */
	public synchronized void restartPtpExecutor() {
		Log.e(this.getClass().getSimpleName(), "restartPtpExecutor");
		taskExe.shutdownNow();

		synchronized (taskQueue) {
			taskQueue.clear();
			taskExe = getNewPtpExecutor(taskQueue);
		}
	}

	public JsonProtocol getJsonProtocol() {
		return json;
	}

	public int getPtpQueueSize() {
		synchronized (taskQueue) {
			return taskQueue.size();
		}
	}
	/**
	 * A (type, taskId) mark; the loops below compare it field by field rather than with equals.
	 */
	private static class PurgeTask {
		int type;
		int taskId;
	}

	/**
	 * Does nothing if the pair is already listed, so one removePurgeTask call is enough to clear a
	 * pair.
	 */
	public synchronized void addPurgeTask(int type, int taskId) {
		synchronized (purgeList) {
			for (int i = 0; i < purgeList.size(); i++) {
				PurgeTask pt = purgeList.get(i);
				if (pt.type == type && pt.taskId == taskId) {
					return;
				}
			}

			PurgeTask pt = new PurgeTask();
			pt.type = type;
			pt.taskId = taskId;
			purgeList.add(pt);
		}
	}

	/**
	 * Linear scan that returns true while a matching mark is listed, whether or not any such task
	 * is queued.
	 */
	public synchronized boolean shouldPurge(int type, int taskId) {
		synchronized (purgeList) {
			for (int i = 0; i < purgeList.size(); i++) {
				PurgeTask pt = purgeList.get(i);
				if (pt.type == type && pt.taskId == taskId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Removes only the first match, which suffices because addPurgeTask keeps pairs unique; with
	 * no match, nothing changes.
	 */
	public synchronized void removePurgeTask(int type, int taskId) {
		synchronized (purgeList) {
			for (int i = 0; i < purgeList.size(); i++) {
				PurgeTask pt = purgeList.get(i);
				if (pt.type == type && pt.taskId == taskId) {
					purgeList.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Drops pending tasks without shutting the executor down; a task already running continues,
	 * and purgeList marks are left as they are.
	 */
	public synchronized void purgeAllTasks() {
		synchronized (taskQueue) {
			taskQueue.clear();
		}
	}

	public RtspProtocol getRtspProtocol() {
		return rtsp;
	}

	/**
	 * Every cache path in this class goes through this override to the app's external cache
	 * directory.
	 */
	@Override
	public File getCacheDir() {

		return getExternalCacheDir();
	}

	/**
	 * Builds a folder inside the public DCIM directory, named by the app-name string resource, and
	 * creates it with any parents if it is missing.
	 */
	public File getDcimDir() {
		File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String path = dcimDir.getPath() + "/" + getAppContext().getResources().getString(Config.APP_NAME);
		File dir = new File(path);
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// An empty or unset preference leaves the system locale unchanged.
		String p = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"set_locale", "");
		if (p != null && !p.equals("")) {
			Locale locale;
			// any Chinese locale setting maps to Locale.CHINA
			if(p.startsWith("zh")) {
				locale = Locale.CHINA;
			} else {
				// Other codes are used as the language alone; for example "fr" gives a French
				// locale with no country.
				locale = new Locale(p);
			}
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// Updates the base context's resources so that strings loaded afterwards use the
			// chosen locale.
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(getClass().getSimpleName(), "System is running low on memory");
		// Frees cached bitmaps when the system reports low memory.
		BitmapCache.getInstance().clear();
	}

	public static Resources getAppResources() {
		// Unlike the other static helpers, this tolerates being called before the instance exists
		// by returning null.
		return instance == null ? null : instance.getResources();
	}

	public void setFullImage(Boolean b) {
		isFullImage = b;
	}

	/**
	 * Returns the inverse of the flag set by setFullImage.
	 */
	public boolean hasNoFullImage() {
		return isFullImage == false;
	}

	/**
	 * add an EventListener listener to notify event
	 *
	 * @param listener
	 */
	public void addEventListener(JsonProtocol.EventListener listener) {
		// Ignores duplicate listeners, so each event reaches a given listener once.
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}

	public void removeEventListener(JsonProtocol.EventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each forwarding callback calls the listeners by index, in registration order.
	 */
	@Override
	public void updateStorage(long freeImgs, long totalKb, int freeRecordingSec) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).updateStorage(freeImgs, totalKb, freeRecordingSec);
		}
	}

	@Override
	public void timeout() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).timeout();
		}
	}

	@Override
	public void captureComplete() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).captureComplete();
		}
	}

	@Override
	public void folderAdded() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).folderAdded();
		}
	}

	@Override
	public void fileAdded() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).fileAdded();
		}
	}

	@Override
	public void fileDeleted(String deletedFolderName) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).fileDeleted(deletedFolderName);
		}
	}

	@Override
	public void unknown() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).unknown();
		}
	}

	@Override
	public void updateStorageStatus(boolean ready) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).updateStorageStatus(ready);
		}
	}

	/**
	 * Formatting, viewfinder, record-status and power-off events stop here and are not passed to
	 * listeners.
	 */
	@Override
	public void formatted() {
	}

	@Override
	public void vfStart() {
	}

	@Override
	public void vfStop(String appStatus) {
	}

	@Override
	public void updateRecordStatus(boolean recording, String appStatus) {
	}

	@Override
	public void cardInfo(long card, int status) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).cardInfo(card, status);
		}
	}

	@Override
	public void powerOff() {
	}
	
	@Override
	public void recordingStopped() {
        // Clears the flag raised by setRecordingStop, so isStoppingVideo is true only between a
        // stop request and this event.
        isStoppingVideo = false;
	}

    public boolean isStoppingVideo() {
        return isStoppingVideo;
    }

    public void setRecordingStop() {
        isStoppingVideo =true;
    }

	public boolean isFileDownloading() {
		return isDownloading;
	}

	public void setFileDownloading(boolean status) {
		isDownloading = status;
	}

    public int getVersion() {
        return Config.VERSION_CARDV;
    }

	public void setExiting(boolean isExiting) {
		this.isExiting = isExiting;
		// The static call on ExtendedActivity happens only when exiting is turned on, not when it
		// is cleared.
		if(isExiting) {
			ExtendedActivity._incId();
		}
	}

	public boolean isExiting() {
		return this.isExiting;
	}
	
	/**
	 * Synchronized on the instance so other threads see the change, unlike the plain boolean flags
	 * above.
	 */
	public synchronized void setProperStop(boolean v) {
		properStop = v;
	}
	
	public synchronized boolean isProperStop() {
		return properStop;
	}

	public void setVideoPreviewMode(boolean b) {
		isVideoPreviewMode = b;
	}

	public boolean getVideoPreviewMode() {
		return isVideoPreviewMode;
	}

    public void setLockUI(int value) { isLockUI = value; }

    public int getLockUI() {
        return isLockUI;
    }

	public void setGalleryMode(int mode) {
		isGalleryMode = mode;
	}

	public int getGalleryMode() {
		return isGalleryMode;
	}

    /**
     * Static synchronized, so reads and writes share the class lock.
     */
    public synchronized static String getDeviceIP() { return deviceIP; }

    public synchronized static void setDeviceIP(String ip) {
        deviceIP = ip;
    }

    /**
     * The atomics let these flags be set and read from different threads without extra locking.
     */
    public void setStreamOnlined(boolean value) {
        streamOnlined.set(value);
    }

    public boolean isStreamOnlined() {
        return streamOnlined.get();
    }

    public void setDefaultCacheDone(boolean value) {
        setDefaultCacheDone.set(value);
    }

    public boolean isSetDefaultCacheDone() {
        return setDefaultCacheDone.get();
    }

	/**
	 * Zoom and HDMI-disconnect events are accepted but not passed to listeners.
	 */
	@Override
	public void showZoomInfo(String zoomInfo) {

	}

	@Override
	public void disconnectHDMI() {

	}

	/**
	 * Activities are only ever added here; exit finishes all of them.
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	
	/**
	 * Finishes each registered activity, then System.exit(0) ends the whole process, so nothing
	 * after this call runs.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}
}
