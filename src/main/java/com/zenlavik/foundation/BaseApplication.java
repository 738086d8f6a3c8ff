package com.zenlavik.foundation;

import android.app.Application;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the camera application.
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Makes the protocol executor's workers: named after their order, daemon so that a worker never
	 * keeps the process alive on its own.
	 */
	public static class MyThreadFactory implements ThreadFactory {
		private static final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ptp-worker-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
