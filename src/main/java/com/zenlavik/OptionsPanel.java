package com.zenlavik;

import android.app.Dialog;

/**
 * The chooser of a camera option's value, opened from the drawer. Back closes it.
 */
class OptionsPanel {
    static Dialog chooser;

    static boolean handleBack(MainActivity activity) {
        if (chooser != null && chooser.isShowing()) {
            chooser.dismiss();
            return true;
        }
        return false;
    }
}
