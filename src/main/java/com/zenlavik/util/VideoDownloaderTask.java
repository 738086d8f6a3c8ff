/*
 * Brings one camera file to a local path in the background, either by retrieving its bytes from
 * the camera or by reusing a local copy whose length equals the size the camera reports, and then
 * reports done or canceled to a listener. A static set of keys, each built from the file name's
 * hash and the target path, marks targets that a task has claimed. The constructor either claims
 * the key or, if it is already held, reports done at once and marks itself completed so
 * shouldExecute returns false. doInBackground starts the retrieval, waits on its future until
 * onSucceeded has stored the bytes, and writes them to srcFile. Runtime failures are kept for
 * getException and reported as a cancel; onCancelled and onPostExecute give the key back.
 */
package com.zenlavik.util;

import android.util.Log;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.config.GlobalConfig;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.download.OnDownloaded;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class VideoDownloaderTask extends ModifiedAsyncTask<Void, Void, Void> implements OnDownloaded, OnResultListener {
	public static final int FAIL_SPACE = 1;
	public static final int FAIL_GENGERIC = 2;
	public static final int FAIL_CANCELED = 3;

	/**
	 * Caller-filled settings; the constructor may replace srcFile with a numbered name, and
	 * doInBackground may point it at a found local copy.
	 */
	public static class Options {
		public int type;
		public JsonProtocol json;

		/**
		 * When true, the listener is told as soon as the file is in place and onPostExecute sends
		 * nothing; the constructor forces it on when no file name is given.
		 */
		public boolean pureDownload;

		public File srcFile;
		/**
		 * Second place searched for an existing copy; it is used only when srcFile has no copy of
		 * matching length.
		 */
		public File cameraSecFile;
		public JsonProtocol.ImageRef cameraImageRef;
		public ProtocolTask.OnPtpTimedOutListener cameraListener;
		public String srcUrl;
		public boolean moveCache;

		public ExtendedActivity cameraAct;

		public Options(int t) {
			type = t;
		}
	}

	public interface VideoDownloadedListener {
		void onVideoDownloaded(String filePath);

		void onVideoDownloadCanceled(String filePath);
	}

	/**
	 * Shared by every task; purgeWorkingHash forgets all claims, so the next task for any target
	 * runs again.
	 */
	private final static HashSet<String> workingHash = new HashSet<String>();

	public static void purgeWorkingHash() {
		workingHash.clear();
	}

	/**
	 * Stays null when no file name is given, so such a task claims no key.
	 */
	private String targetHash;

	private final Options options;

	private DataOutputStream dout;

	private VideoDownloadedListener listener;

	private String filename;

	private boolean completed;
	/**
	 * Set by onSucceeded and polled by the wait loop in doInBackground.
	 */
	private byte[] cameraData;

	/**
	 * Becomes 1 in onPreExecute when work will run and rises to 2 in onPostExecute for a non-pure
	 * task that ends without cancel.
	 */
	private int completion;

	private RuntimeException failTrace;

	/**
	 * Read and written only under this object's lock, so onCancelled can cancel a retrieval that
	 * is still pending.
	 */
	private Future future;

	public VideoDownloaderTask(Options options, VideoDownloadedListener listener) {
		this(null, options, listener);
	}

	public VideoDownloaderTask(String fileName, Options options) {
		this(fileName, options, null);
	}

	public VideoDownloaderTask(String fileName, Options options, VideoDownloadedListener listener) {
		this.filename = fileName;
		if (fileName != null) {
			// A name whose hashCode is 12345 and a target /x/a.mp4 give the key "12345_/x/a.mp4";
			// the path is taken before any renaming below.
			this.targetHash = "" + fileName.hashCode() + "_" + options.srcFile;
		}
		this.options = options;
		this.listener = listener;

		if (fileName == null) {
			options.pureDownload = true;
		}

		// An existing file of a different size is kept; pick a free "name(n).ext" instead
		if (options.srcFile.exists() && options.srcFile.length() > 0L) {
			long size = options.cameraImageRef.getSize();
			if (size != options.srcFile.length()) {
				String path = options.srcFile.getAbsolutePath();
				// For /d/v.mp4 this gives path /d/v and type .mp4, then tries /d/v(2).mp4,
				// /d/v(3).mp4 and so on until a name is free.
				int lio = path.lastIndexOf(".");
				String type = path.substring(lio);
				path = path.substring(0, lio);
				int n = 2;
				do {
					options.srcFile = new File(path + "(" + n + ")" + type);
					n++;
				} while (options.srcFile.exists());

				Log.e(getClass().getName(), "Change target file path to " + options.srcFile);
			}
		}

		if (!completed) {
			if (fileName != null) {
				// A second task for a claimed key does no download: it reports done at once and
				// marks itself completed.
				if (workingHash.contains(this.targetHash)) {
					if (listener != null) {
						listener.onVideoDownloaded(fileName);
					}
					completed = true;
				} else {
					workingHash.add(this.targetHash);
				}
			}
		}
	}

	/**
	 * Strictly less here and strictly greater in isNotEnoughSpace, so when size and free space are
	 * both 100 neither check is true.
	 */
	public boolean hasEnoughSpace() {
		return options.cameraImageRef.getSize() < Util.getAvailableSpace();
	}

	public boolean shouldExecute() {
		return !completed;
	}

	/**
	 * Reset the listener for callback
	 * 
	 * @param listener
	 *            New listener
	 */
	public void setListener(VideoDownloadedListener listener) {
		this.listener = listener;
	}

	public boolean isCompleted() {
		return completed;
	}

	@Override
	protected void onPreExecute() {
		if (!completed && !isCancelled()) {
			synchronized (this) {
				completion = 1;
			}
		}
	}

	@Override
	protected Void doInBackground(Void... dummy) {
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		try {
			// A task that is completed or already canceled gives up its key, and a cancel is
			// reported only in the canceled case.
			if (completed || isCancelled()) {
				Log.e(getClass().getName(), this + ": completed || isCancelled()");
				workingHash.remove(targetHash);
				if (isCancelled()) {
					if (listener != null) {
						listener.onVideoDownloadCanceled(filename);
						listener = null;
					}
				}
				return null;
			} else if (checkIsCanceled()) {
				return null;
			}

			// A local copy counts only when its length equals the camera's reported size.
			File fileFound = null;
			if (options.srcFile != null && options.srcFile.exists() && options.srcFile.length() > 0L &&
					options.srcFile.length() == options.cameraImageRef.getSize()) {
				fileFound = options.srcFile;
			} else if (options.cameraSecFile != null && options.cameraSecFile.exists() && options.cameraSecFile.length() > 0L &&
					options.cameraSecFile.length() == options.cameraImageRef.getSize()) {
				fileFound = options.cameraSecFile;
			}

			Log.e(getClass().getSimpleName(), "fileFound=" + fileFound);

			if (fileFound == null) {
				// Polls in steps of 33 ms (1000 / 30 in integer math) until the PTP queue holds
				// two entries or fewer.
				while (CameraViewerApplication.getInstance().getPtpQueueSize() > 2) {
					Log.e(getClass().getSimpleName(), "CameraViewerApplication.getInstance().getPtpQueueSize() > 2=" + (CameraViewerApplication.getInstance().getPtpQueueSize() > 2));
					try {
						Thread.sleep(1000 / 30);
					} catch (InterruptedException e) {
					}
				}

				if (checkIsCanceled()) {
					return null;
				}

				synchronized (this) {
					// The timeout allows twice the time expected at the assumed speed, but never
					// less than one minute: an expected 20000 ms gives 60000, while 45000 gives
					// 90000.
					int to = (int) ((options.cameraImageRef.getSize() / GlobalConfig.ASSUMED_DOWNLOAD_SPEED) * 1000);
					int ttl = 2 * to > (1 * 60 * 1000) ? 2 * to : (1 * 60 * 1000);
					// The whole file comes back to onSucceeded as bytes, which are written below.
					future = options.json.retrieveFile(options.cameraAct, options.cameraListener, this,
							options.cameraImageRef, options.srcFile, false, false, false, ttl);
				}

				// Ends once the camera task is over: with the bytes onSucceeded stored, or as a
				// failure without them. Interrupts do not end the wait.
				while (cameraData == null) {
					try {
						// If onCancelled has cancelled the future, get throws
						// CancellationException, a RuntimeException, which the catch at the end
						// turns into a cancel report.
						future.get();
						if (cameraData == null) {
							throw new IllegalStateException("No camera data for " + options.srcFile);
						}
						Thread.sleep(1000 / 30);
					} catch (InterruptedException e) {
					} catch (ExecutionException e) {
						throw new IllegalStateException(e);
					}
				}

				synchronized (this) {
					// Clearing the future keeps a later onCancelled from cancelling a retrieval
					// that has already finished.
					future = null;
				}

				try {

					// An IOException here fails the task through the catch at the end.
					OutputStream os = new BufferedOutputStream(new FileOutputStream(options.srcFile));
					os.write(cameraData, 0, cameraData.length);
					os.close();
					Log.w("ImageLoaderTask", "Cached (" + cameraData.length + ") bytes to " + options.srcFile);

					// A non-pure task reports done further down, after the same check as the
					// cached-file branch.
					if (options.pureDownload) {
						if (listener != null) {
							listener.onVideoDownloaded(filename);
							listener = null;
						}
						return null;
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			} else {
				// With moveCache the found file is renamed to srcFile, and shown from there.
				if (options.moveCache) {
					Log.e("ImageLoaderTask", "Transfer file from cache to DCIM:" + fileFound);
					// If the rename fails, the found file is used where it already is.
					if (fileFound.renameTo(options.srcFile)) {
						fileFound = options.srcFile;
					}
				}

				if (options.pureDownload) {
					if (listener != null) {
						listener.onVideoDownloaded(filename);
						listener = null;
					}
					return null;
				}
				Log.e("ImageLoaderTask", "showing cached file from:" + fileFound);
				options.srcFile = fileFound;
			}

			// Each notification also clears the listener, so onPostExecute cannot send a second
			// report unless setListener installs a new one.
			if (listener != null) {
				listener.onVideoDownloaded(filename);
				listener = null;
			}
		} catch (RuntimeException re) {
			failTrace = re;
			re.printStackTrace();
			// A failed task reports a cancel, never a download.
			if (listener != null) {
				listener.onVideoDownloadCanceled(filename);
				listener = null;
			}
		}
		return null;
	}

	/**
	 * On cancel it frees the key and reports the cancel once, then returns true so the caller
	 * stops.
	 */
	private boolean checkIsCanceled() {
		if (isCancelled()) {

			if (options.srcFile != null) {
				Log.e(getClass().getName(), "isCancelled(): " + options.srcFile.getName());
			}
		}

		if (isCancelled()) {
			workingHash.remove(targetHash);
			if (listener != null) {
				listener.onVideoDownloadCanceled(filename);
				listener = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCancelled(Void result) {
		workingHash.remove(targetHash);
		if (options.srcFile != null) {
			Log.w(getClass().getName(), options.srcFile.getName() + ": onCancelled()");
		}
		synchronized (this) {
			if (future != null) {
				future.cancel(false);
			}
		}
		filename = null;
	}

	@Override
	public void dataDownloaded(byte[] buffer, int size) throws IOException {
		dout.write(buffer, 0, size);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A task that ran gives its key up, so a later task for the same target runs again.
		if (!completed) {
			workingHash.remove(targetHash);
		}
		// Pure downloads and tasks completed in the constructor were already reported, so only the
		// other tasks report here.
		if (!completed && !options.pureDownload) {
			if (isCancelled()) {
				workingHash.remove(targetHash);
			} else {
				synchronized (this) {
					completion++;
				}
				if (listener != null) {
					listener.onVideoDownloaded(filename);
				}
			}
		}
	}

	public RuntimeException getException() {
		return failTrace;
	}

	public boolean isNotEnoughSpace() {
		return options.cameraImageRef.getSize() > Util.getAvailableSpace();
	}

	@Override
	public void onSucceeded(int dataType, int result_code, Object obj) {
		// The result object is cast to a byte array; once it is stored, the wait loop in
		// doInBackground can end.
		this.cameraData = (byte[]) obj;
	}

	@Override
	public void onFailed(int type, int id, String failure) {
	}

	@Override
	public void onProgressed(int type, int id, int progress) {
	}
}
