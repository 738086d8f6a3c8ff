package com.zenlavik.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts that replace the one still showing instead of queueing behind it.
 */
public class FNToast {
    static Toast last;

    public static Toast makeText(Context context, String text, int duration) {
        if (last != null) {
            last.cancel();
        }
        last = Toast.makeText(context, text, duration);
        return last;
    }
}
