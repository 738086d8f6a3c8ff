package com.zenlavik.widget;

/**
 * Forgets the shared widgets of an earlier activity; they went with its window.
 */
public class WidgetState {

    public static void reset() {
        FNActionBar.instance = null;
        FNDialog.current = null;
        FNToast.last = null;
    }
}
