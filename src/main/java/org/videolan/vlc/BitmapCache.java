package org.videolan.vlc;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache of the player layer, sized to an eighth of the heap. The application
 * empties it when the system runs low on memory.
 */
public class BitmapCache {

	private static BitmapCache mInstance;
	private final LruCache<String, Bitmap> mMemCache;

	public static synchronized BitmapCache getInstance() {
		if (mInstance == null)
			mInstance = new BitmapCache();
		return mInstance;
	}

	private BitmapCache() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	public void clear() {
		mMemCache.evictAll();
	}
}
