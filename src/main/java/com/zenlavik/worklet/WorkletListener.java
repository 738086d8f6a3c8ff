/*
 * Callbacks that Worklet sends with its category and id: workCompleted after doWork, and
 * workCanceled from cancel.
 */
package com.zenlavik.worklet;

public interface WorkletListener {
    void workCompleted(boolean result, int category, int id);

    void workCanceled(int category, int id);
}
