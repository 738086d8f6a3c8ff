package com.zenlavik.worklet;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkletExecutorTest {

	private final LinkedBlockingQueue<int[]> batches = new LinkedBlockingQueue<>();

	private WorkletExecutor executor(int category) {
		WorkletExecutor ex = new WorkletExecutor(category);
		ex.addOnCompleteListener((c, ids) -> batches.add(ids));
		return ex;
	}

	private static Worklet worklet(int id, int priority, Runnable body) {
		return new Worklet(id, Worklet.CATEGORY_LOAD_DATA, priority) {
			public boolean work() {
				body.run();
				return true;
			}
		};
	}

	private int[] nextBatch() throws InterruptedException {
		return batches.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * A worklet queued from another thread while a batch runs, with the id of one still pending in
	 * it, waits in the queue; the next execute runs it and tells the listener it was given.
	 */
	@Test
	public void aWorkletAddedDuringABatchRunsInTheNextOne() throws Exception {
		WorkletExecutor ex = executor(Worklet.CATEGORY_LOAD_DATA);
		CountDownLatch firstRunning = new CountDownLatch(1), added = new CountDownLatch(1);
		ex.addWorklet(worklet(1, Worklet.PRI_HIGHEST, () -> {
			firstRunning.countDown();
			try {
				added.await();
			} catch (InterruptedException e) {
			}
		}));
		ex.addWorklet(worklet(2, Worklet.PRI_LOW, () -> {}));
		assertTrue(ex.execute());

		firstRunning.await();
		ArrayList<Integer> completed = new ArrayList<>();
		ex.addWorklet(new Worklet(2, Worklet.CATEGORY_LOAD_DATA, Worklet.PRI_MEDIUM, new WorkletListener() {
			public void workCompleted(boolean result, int category, int id) { completed.add(id); }
			public void workCanceled(int category, int id) { }
		}) {
			public boolean work() {
				return true;
			}
		});
		added.countDown();
		assertArrayEquals(new int[] { 1, 2 }, nextBatch());
		assertEquals(1, ex.size());

		assertTrue(ex.execute());
		assertArrayEquals(new int[] { 2 }, nextBatch());
		assertEquals(1, completed.size());
	}

	/** Its only worklet cancelled before the started thread takes the queue, the batch ends empty. */
	@Test
	public void aBatchWhoseWorkletsWereAllCancelledEndsEmpty() throws Exception {
		WorkletExecutor ex = executor(Worklet.CATEGORY_UI_THREAD);
		Worklet later = worklet(2, Worklet.PRI_MEDIUM, () -> {});
		// The batch on this thread holds the executor, so the thread execute starts waits for it.
		ex.addWorklet(worklet(1, Worklet.PRI_MEDIUM, () -> {
			ex.addWorklet(later);
			ex.execute();
			ex.cancelWorklet(later);
		}));
		assertTrue(ex.executeOnCurrentThread());
		assertArrayEquals(new int[] { 1 }, nextBatch());
		assertArrayEquals(new int[0], nextBatch());
	}
}
