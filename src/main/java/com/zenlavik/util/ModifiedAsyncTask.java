package com.zenlavik.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask on an executor shared by all such tasks that restart() replaces: a new screen drops the
 * loads still queued by the previous one. doInBackground runs on a worker; onPreExecute,
 * onPostExecute and onCancelled run on the main thread.
 */
public abstract class ModifiedAsyncTask<Params, Progress, Result> {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ExecutorService executor = newExecutor();

	private volatile boolean cancelled;
	private Params[] params;
	private final FutureTask<Result> future = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() {
			return doInBackground(params);
		}
	}) {
		@Override
		protected void done() {
			Result result = null;
			try {
				if (!isCancelled()) {
					result = get();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Result r = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (ModifiedAsyncTask.this.isCancelled()) {
						onCancelled(r);
					} else {
						onPostExecute(r);
					}
				}
			});
		}
	};

	private static ExecutorService newExecutor() {
		return Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ModifiedAsyncTask");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Drops every task still queued and interrupts the running ones; later tasks use a new executor.
	 */
	public static synchronized void restart() {
		executor.shutdownNow();
		executor = newExecutor();
	}

	private static synchronized ExecutorService executor() {
		return executor;
	}

	public final ModifiedAsyncTask<Params, Progress, Result> execute(Params... params) {
		this.params = params;
		onPreExecute();
		executor().execute(future);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}
}
