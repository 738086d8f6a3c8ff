/*
 * Holds pending worklets of one category and runs them as a batch, either on a new thread through
 * execute or on the calling thread through executeOnCurrentThread. Each batch takes all pending
 * worklets, clears the queue, sorts them by priority, and then runs or cancels each one by the
 * exclusor rule. It records the ids that ran and passes them to the completion listeners. The
 * shared fields are used under the lock on workletList.
 */
package com.zenlavik.worklet;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class WorkletExecutor {
    /**
     * Keyed by id, so adding a worklet with an id already pending replaces the earlier one.
     */
    private final SparseArray<Worklet> workletList = new SparseArray<>();
    /**
     * One array of run ids for each finished batch, kept until clearRecords.
     */
    private final ArrayList<int[]> completionList = new ArrayList<>();
    private final ArrayList<OnCompleteListener> listeners = new ArrayList<>();
    /**
     * The thread running the current batch, or null when none is running.
     */
    private Worker worker;
    final int category;
    /**
     * Collections.sort is stable, so worklets of equal priority keep SparseArray order, which is
     * ascending id.
     */
    private final Comparator<Worklet> comp = new Comparator<Worklet>() {
        @Override
        public int compare(Worklet lhs, Worklet rhs) {
            return lhs.priority - rhs.priority;
        }
    };

    public interface OnCompleteListener {
        void onCompleted(int category, int[] ids);
    }

    public WorkletExecutor(int category) {
        this.category = category;
    }

    private class Worker extends Thread {
        @Override
        public void run() {
            doExecute();
        }
    }

    public void addWorklet(Worklet worklet) {
        synchronized (workletList) {
            worklet.setExecutor(this);
            workletList.put(worklet.id, worklet);
        }
    }

    /**
     * Removes the worklet only if it is still pending; one already taken into a batch still runs,
     * but its cancel callbacks fire now either way.
     */
    public void cancelWorklet(Worklet worklet) {
        synchronized (workletList) {
            workletList.delete(worklet.id);
            worklet.cancel();
        }
    }

    public boolean execute() {
        synchronized (workletList) {
            if (size() == 0) {
                return false;
            }
            // While a batch's thread runs, this only returns true; the thread clears worker when
            // its batch ends, so a later call starts a new one.
            if (worker == null) {
                worker = new Worker();
                worker.start();
            }
            return true;
        }
    }

    /**
     * The batch runs while this thread holds the lock, which doExecute re-enters, so addWorklet on
     * other threads waits until the batch ends.
     */
    public boolean executeOnCurrentThread() {
        synchronized (workletList) {
            if (size() == 0) {
                return false;
            }
            doExecute();
            return true;
        }
    }

    private void doExecute() {
        ArrayList<Integer> completeIds = new ArrayList<>();
        ArrayList<Worklet> wList = new ArrayList<>();
        HashSet<Integer> exclusionSet = new HashSet<>();
        Worklet w;
        synchronized (workletList) {
            for (int i = 0; i < workletList.size(); i++) {
                wList.add(workletList.valueAt(i));
            }
            workletList.clear();
            Collections.sort(wList, comp);
            // Empty when every queued worklet was cancelled before this thread ran.
            w = wList.isEmpty() ? null : wList.remove(0);
        }
        while (w != null) {
            // The id is added before the check, so a worklet whose exclusor is its own id is
            // always cancelled; with A (id 5, priority 0) and B (exclusor 5, priority 3), A runs
            // and B is cancelled.
            exclusionSet.add(w.id);
            if (!exclusionSet.contains(w.getExclusor())) {
                w.doWork();
                completeIds.add(w.id);
            } else {
                w.cancel();
            }
            if (w.breakOnFinish()) {
                break;
            }
            synchronized (workletList) {
                if (wList.size() == 0) {
                    w = null;
                } else {
                    w = wList.remove(0);
                }
                if (w == null) {
                    break;
                }
            }
        }
        // Ids appear in the order the worklets ran; cancelled ones are left out.
        int[] ids = new int[completeIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = completeIds.get(i);
        }
        completionList.add(ids);
        synchronized (workletList) {
            // Only the batch thread clears worker, so a run through executeOnCurrentThread leaves
            // a running thread's field alone.
            if (worker == Thread.currentThread()) {
                worker = null;
            }
            for (OnCompleteListener lis : listeners) {
                lis.onCompleted(category, ids);
            }
        }
    }

    /**
     * Counts only pending worklets, not those in a batch that is running.
     */
    public int size() {
        synchronized (workletList) {
            return workletList.size();
        }
    }

    public int getCompletionRecordSize() {
        synchronized (workletList) {
            return completionList.size();
        }
    }

    public int[] getCompletionRecord(int idx) {
        synchronized (workletList) {
            return completionList.get(idx);
        }
    }

    public void clearRecords() {
        synchronized (workletList) {
            completionList.clear();
        }
    }

    public void addOnCompleteListener(OnCompleteListener listener) {
        synchronized (workletList) {
            listeners.add(listener);
        }
    }

    public void removeOnCompleteListener(OnCompleteListener listener) {
        synchronized (workletList) {
            listeners.remove(listener);
        }
    }
}
