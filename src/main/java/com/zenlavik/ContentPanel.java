package com.zenlavik;

/**
 * The main area's panels: fragments put on the back stack. Back closes the top one.
 */
class ContentPanel {

    static boolean handleBack(MainActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryCount() > 0 && activity.getSupportFragmentManager().popBackStackImmediate();
    }
}
