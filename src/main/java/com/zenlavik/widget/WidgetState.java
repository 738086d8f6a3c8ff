package com.zenlavik.widget;

/**
 * Forgets the shared widgets of an earlier activity.
 */
public class WidgetState {

    public static void reset() {
        FNActionBar.instance = null;
        FNDialog.dismissCurrent();
        FNToast.cancel();
    }
}
