package com.zenlavik.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zenlavik.config.Configurator;
import com.zenlavik.config.GlobalConfig;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.ProtocolTask;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Loads one image into an ImageView, or downloads one camera file. Type 3: a camera file through
 * the camera protocol; its thumbnail is kept in srcFile (with the camera date in srcFile + "_date")
 * and reused while the camera date is unchanged; with pureDownload the whole file is fetched, and
 * with moveCache it ends in cameraSecFile. Type 0: the MediaStore thumbnail of image id. Decoded
 * images are kept in GlobalImageCache when cache is set.
 */
public class ImageLoaderTask extends ModifiedAsyncTask<Void, Void, Bitmap> {

	public static class Options {
		public final int type;
		public int id;
		public boolean cache;
		public JsonProtocol.ImageRef cameraImageRef;
		public boolean cameraThumbnail;
		public int maxSize;
		public ExtendedActivity cameraAct;
		public ProtocolTask.OnPtpTimedOutListener cameraListener;
		public JsonProtocol json;
		public File srcFile;
		public File cameraSecFile;
		/** Camera date of the cached srcFile, as CameraViewerApplication.getCacheDate reads it. */
		public String date;
		public boolean nativeAlloc;
		public boolean pureDownload;
		public boolean moveCache;
		public ContentResolver contentResolver;
		public int postAniId, preAniId;
		public int thumbnailType;
		public int minSize;

		public Options(int type) {
			this.type = type;
		}
	}

	public interface ImageDisplayedListener {
		void onImageDisplayed(ImageView targetView);

		void onImageCanceled(ImageView targetView);

		void onImageProgressed(int progress);
	}

	/** Targets being loaded: a second loader of the same target does not run. */
	private static final HashSet<String> workingHash = new HashSet<String>();
	private static Configurator configurator;

	private final ImageView view;
	private final Options options;
	private final ImageDisplayedListener listener;
	private final String key;
	private File cacheFile;
	private boolean completed, owner;
	private volatile boolean done;

	public ImageLoaderTask(ImageView view, Options options) {
		this(view, options, null);
	}

	public ImageLoaderTask(Options options, ImageDisplayedListener listener) {
		this(null, options, listener);
	}

	public ImageLoaderTask(ImageView view, Options options, ImageDisplayedListener listener) {
		this.view = view;
		this.options = options;
		this.listener = listener;
		if (options.type == 0) {
			key = "media_" + options.id + "_" + options.thumbnailType;
		} else {
			key = options.srcFile + "@" + options.cameraImageRef.getModifiedTime()
					+ (options.pureDownload ? "" : "_" + options.maxSize);
		}
		cacheFile = options.srcFile;
		if (options.pureDownload) {
			// The file ends where moveCache puts it; one already there in full is not fetched again.
			if (options.moveCache && options.cameraSecFile != null) {
				options.srcFile = options.cameraSecFile;
			}
			completed = options.srcFile.length() > 0
					&& options.srcFile.length() == options.cameraImageRef.getSize();
		} else if (options.cache) {
			Bitmap b = GlobalImageCache.get(key);
			if (b != null) {
				if (view != null) {
					view.setImageBitmap(b);
				}
				completed = true;
			}
		}
		if (!completed) {
			synchronized (workingHash) {
				owner = workingHash.add(key);
				completed = !owner;
			}
		}
	}

	public static void purgeWorkingHash() {
		synchronized (workingHash) {
			workingHash.clear();
		}
	}

	public static void setConfigurator(Configurator c) {
		configurator = c;
	}

	public boolean shouldExecute() {
		return !completed;
	}

	/**
	 * A download needs the file's size free on the storage, a cached thumbnail its preview size; a
	 * loader that will not run for want of space gives its target up to later loaders.
	 */
	public boolean hasEnoughSpace() {
		if (options.type == 0) {
			return true;
		}
		long need = options.pureDownload || !options.cameraThumbnail ? options.cameraImageRef.getSize()
				: options.cameraImageRef.getPreviewSize();
		if (need < Util.getAvailableSpace()) {
			return true;
		}
		release();
		return false;
	}

	public Options getOptions() {
		return options;
	}

	@Override
	protected void onPreExecute() {
		if (view != null && options.preAniId != 0) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), options.preAniId));
		}
	}

	@Override
	protected Bitmap doInBackground(Void... unused) {
		try {
			Bitmap b = null;
			if (options.type == 0) {
				b = MediaStore.Images.Thumbnails.getThumbnail(options.contentResolver, options.id,
						options.thumbnailType, null);
			} else if (options.pureDownload) {
				if (cacheFile != options.srcFile && cacheFile.length() == options.cameraImageRef.getSize()) {
					done = cacheFile.renameTo(options.srcFile);
				} else {
					done = fetch(cacheFile, false, true) != null;
				}
				return null;
			} else {
				b = loadCamera();
			}
			if (b != null && options.cache) {
				GlobalImageCache.put(key, b);
			}
			done = b != null;
			return b;
		} finally {
			release();
		}
	}

	private Bitmap loadCamera() {
		File file = options.srcFile;
		String date = options.cameraImageRef.getModifiedTime();
		if (options.cache && file.length() > 0 && date.equals(options.date)) {
			Bitmap b = decode(file);
			if (b != null) {
				return b;
			}
		}
		Object data = fetch(file, options.cameraThumbnail, false);
		if (!(data instanceof byte[])) {
			return null;
		}
		byte[] bytes = (byte[]) data;
		if (options.cache) {
			try {
				write(file, bytes);
				write(new File(file + "_date"), date.getBytes());
			} catch (IOException e) {
				Log.w("ImageLoaderTask", "cannot cache " + file, e);
			}
		}
		BitmapFactory.Options o = bounds();
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = sampleSize(o);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
	}

	private static BitmapFactory.Options bounds() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		return o;
	}

	private Bitmap decode(File file) {
		BitmapFactory.Options o = bounds();
		BitmapFactory.decodeFile(file.getPath(), o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = sampleSize(o);
		return BitmapFactory.decodeFile(file.getPath(), o);
	}

	/** The largest power of two that keeps the longer side at least maxSize. */
	private int sampleSize(BitmapFactory.Options o) {
		int side = Math.max(o.outWidth, o.outHeight), sample = 1;
		while (options.maxSize > 0 && side / (sample * 2) >= options.maxSize) {
			sample *= 2;
		}
		return sample;
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(bytes);
		} finally {
			os.close();
		}
	}

	/**
	 * Asks the camera for the file (or its thumbnail) and waits for the answer: the bytes, TRUE for
	 * a finished download, or null when it failed, timed out or this task was cancelled.
	 */
	private Object fetch(File target, boolean preview, boolean pure) {
		final Object[] result = new Object[1];
		OnResultListener<Object> l = new OnResultListener<Object>() {
			@Override
			public void onSucceeded(int taskType, int id, Object r) {
				result[0] = r == null ? Boolean.TRUE : r;
			}

			@Override
			public void onFailed(int taskType, int id, String errMsg) {
				// A transfer the user cancelled is over: later downloads may start.
				if (pure && options.json.getCancelDownload() == JsonProtocol.DOWNLOAD_CANCELED) {
					options.json.setCancelDownload(JsonProtocol.DOWNLOAD_IDLE);
				}
			}

			@Override
			public void onProgressed(int taskType, int id, final int progress) {
				if (listener != null && !isCancelled()) {
					options.cameraAct.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onImageProgressed(progress);
						}
					});
				}
			}
		};
		// A minute, or two seconds per 512 KB of the file when that is longer.
		int watch = (int) Math.max(2 * (options.cameraImageRef.getSize() / GlobalConfig.ASSUMED_DOWNLOAD_SPEED) * 1000, 60 * 1000);
		Future<?> f = options.json.retrieveFile(options.cameraAct, options.cameraListener, l,
				options.cameraImageRef, target, preview, pure, false, watch);
		try {
			f.get(2L * watch, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// Not yet running: leave the camera queue; running: let the transfer finish.
			f.cancel(false);
			return null;
		}
		return result[0];
	}

	private void release() {
		synchronized (workingHash) {
			if (owner) {
				workingHash.remove(key);
				owner = false;
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		if (!done) {
			if (listener != null) {
				listener.onImageCanceled(view);
			}
			return;
		}
		// A recycled view may already belong to another loader.
		if (b != null && view != null && (!(view.getTag() instanceof ImageLoaderTask) || view.getTag() == this)) {
			view.setImageBitmap(b);
			if (options.postAniId != 0) {
				view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), options.postAniId));
			}
		}
		if (listener != null) {
			listener.onImageDisplayed(view);
		}
	}

	@Override
	protected void onCancelled(Bitmap b) {
		release();
		if (listener != null) {
			listener.onImageCanceled(view);
		}
	}
}
