/*
 * Describes a unit of work with an id, a category that picks its executor, and a priority where a
 * lower number runs earlier. Listeners learn the boolean result of work when doWork runs it, or a
 * cancel when cancel is called. In a batch, a worklet is cancelled instead of run when its
 * exclusor equals the id of a worklet handled before it.
 */
package com.zenlavik.worklet;

import java.util.ArrayList;

public abstract class Worklet implements Comparable<Worklet> {
    public static final int CATEGORY_UI_THREAD = 0;
    public static final int CATEGORY_LOAD_DATA = 1;
    public static final int CATEGORY_OTHERS = 2;

    /**
     * Executors sort ascending, so PRI_HIGHEST (0) runs first and PRI_LOWEST (6) runs last.
     */
    public static final int PRI_HIGHEST = 0;
    public static final int PRI_HIGHER = 1;
    public static final int PRI_HIGH = 2;
    public static final int PRI_MEDIUM = 3;
    public static final int PRI_LOW = 4;
    public static final int PRI_LOWER = 5;
    public static final int PRI_LOWEST = 6;

    protected ArrayList<WorkletListener> listenerList;

    protected int id, category, priority;
    /**
     * With the default of Integer.MIN_VALUE, a worklet is excluded only if some worklet in its
     * batch has that id.
     */
    protected int exclusor = Integer.MIN_VALUE;
    protected int[] exclusees = new int[0];
    protected WorkletExecutor executor;

    /**
     * The listener is attached as addListener does.
     */
    public Worklet(int id, int category, int priority, WorkletListener listener) {
        this.id = id;
        this.category = category;
        this.priority = priority;
        addListener(listener);
    }

    public Worklet(int id, int category, int priority) {
        this.id = id;
        this.category = category;
        this.priority = priority;
    }

    public Worklet(int id, int category) {
        this(id, category, PRI_MEDIUM);
    }

    public int getCategory() {
        return category;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(Worklet another) {
        // Priorities 1 and 4 give -3, so the PRI_HIGHER worklet sorts first; with the PRI_
        // constants the difference stays between -6 and 6.
        return priority - another.priority;
    }

    /**
     * Only notifies listeners; taking the worklet out of its queue is done by
     * WorkletExecutor.cancelWorklet.
     */
    public void cancel() {
        if (listenerList != null) {
            for (WorkletListener listener : listenerList) {
                listener.workCanceled(category, id);
            }
        }
    }

    /**
     * The value returned by work goes to every listener as the result of workCompleted.
     */
    public void doWork() {
        boolean result = work();
        if (listenerList != null) {
            for (WorkletListener listener : listenerList) {
                listener.workCompleted(result, category, id);
            }
        }
    }

    public abstract boolean work();

    /**
     * Returning true ends the batch after this worklet, and the rest of that batch is dropped with
     * no run and no cancel callback.
     */
    public boolean breakOnFinish() {
        return false;
    }

    public ArrayList<WorkletListener> getListeners() {
        return listenerList;
    }

    /**
     * The list is created on first use, so getListeners returns null until a listener is added.
     */
    public void addListener(WorkletListener listener) {
        if (listenerList == null) {
            listenerList = new ArrayList<WorkletListener>();
        }
        listenerList.add(listener);
    }

    public synchronized void removeListener(WorkletListener listener) {
        if (listenerList != null) {
            listenerList.remove(listener);
        }
    }

    public int getExclusor() {
        return exclusor;
    }

    public void setExclusor(int exclusor) {
        this.exclusor = exclusor;
    }

    /**
     * Copies into an array one longer than before, so each call costs time proportional to the
     * current count.
     */
    void addExclusee(int exclusee) {
        int[] newExclusees = new int[exclusees.length + 1];
        for (int i = 0; i < exclusees.length; i++) {
            newExclusees[i] = exclusees[i];
        }
        newExclusees[exclusees.length] = exclusee;
        exclusees = newExclusees;
    }

    int[] getExclusees() {
        return exclusees;
    }

    /**
     * Set by WorkletExecutor.addWorklet when the worklet is queued.
     */
    void setExecutor(WorkletExecutor executor) {
        this.executor = executor;
    }
}
