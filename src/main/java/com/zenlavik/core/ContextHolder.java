package com.zenlavik.core;

import android.app.Activity;

/**
 * The activity the shared widgets (FNActionBar) belong to.
 */
public class ContextHolder {
    private static Activity activity;

    public static void init(Activity current) {
        activity = current;
    }

    public static Activity get() {
        return activity;
    }
}
