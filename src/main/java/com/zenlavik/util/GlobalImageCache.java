package com.zenlavik.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded thumbnails shared by all screens, keyed by the file they came from, within a share of the
 * app's memory.
 */
public class GlobalImageCache {

	private static LruCache<String, Bitmap> cache = newCache(8 * 1024 * 1024);

	private static LruCache<String, Bitmap> newCache(int maxBytes) {
		return new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * The cache may use 1/fraction of the app's memory class; the cached images are dropped.
	 */
	public static synchronized void setMaxCacheFraction(Context ctx, int fraction) {
		int memoryMb = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		cache = newCache(memoryMb * 1024 * 1024 / fraction);
	}

	public static synchronized void purge() {
		cache.evictAll();
	}

	static synchronized Bitmap get(String key) {
		return cache.get(key);
	}

	static synchronized void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
