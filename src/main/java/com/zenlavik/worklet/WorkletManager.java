/*
 * Sends each worklet to the executor for its category, creating that executor on first use, and
 * keeps an index by id so worklets can be cancelled by id. execute starts every non-UI category on
 * its own thread and runs category 0 last on the calling thread. The category array is cached and
 * rebuilt after a new executor is added.
 */
package com.zenlavik.worklet;

import android.util.Log;
import android.util.SparseArray;

public class WorkletManager {
    private final SparseArray<WorkletExecutor> executors = new SparseArray<>();
    /**
     * Entries leave this index only through cancelWorklet; worklets that have run stay in it.
     */
    private final SparseArray<Worklet> worklets = new SparseArray<>();
    private int[] categories;

    public void addWorklet(Worklet worklet) {
        Log.i(getClass().getSimpleName(), "addWorklet, id=" + worklet.id);
        WorkletExecutor we = executors.get(worklet.category);
        if (we == null) {
            we = new WorkletExecutor(worklet.category);
            executors.put(worklet.category, we);
            // A new category makes the cached array stale, so getCategories rebuilds it on the
            // next call.
            categories = null;
        }
        we.addWorklet(worklet);
        worklets.put(worklet.id, worklet);
    }

    public void cancelWorklet(Worklet worklet) {
        Log.i(getClass().getSimpleName(), "cancelWorklet, id=" + worklet.id);
        WorkletExecutor we = executors.get(worklet.category);
        we.cancelWorklet(worklet);
        worklets.delete(worklet.id);
    }

    public void cancelWorklet(int workletId) {
        // An unknown or already cancelled id is ignored.
        Worklet worklet = worklets.get(workletId);
        if (worklet != null) {
            cancelWorklet(worklet);
        }
    }

    public int[] getCategories() {
        // SparseArray keeps its keys sorted, so the categories come out in ascending order.
        if (categories == null) {
            categories = new int[executors.size()];
            for (int i = 0; i < categories.length; i++) {
                categories[i] = executors.keyAt(i);
            }
        }
        return categories;
    }

    public int getCategoryCount() {
        return getCategories().length;
    }

    public WorkletExecutor getWorkletExecutor(int category) {
        return executors.get(category);
    }

    public void execute() {
        WorkletExecutor ui = null;
        for (int i = 0; i < executors.size(); i++) {
            WorkletExecutor we = executors.valueAt(i);
            /**
             * Since we want UI thread to execute after all others are
             * triggered, and we do not specify which thread to execute in the
             * WorkletExecutor, here we need to note it by specifying '0'
             * category is UI thread
             */
            if (we.category == Worklet.CATEGORY_UI_THREAD) {
                ui = we;
            } else {
                we.execute();
            }
        }
        // Runs last and blocks the caller until the UI category's batch is finished.
        if (ui != null) {
            ui.executeOnCurrentThread();
        }
    }
}
