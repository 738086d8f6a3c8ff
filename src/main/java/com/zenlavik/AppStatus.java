package com.zenlavik;

/**
 * True while MainActivity is launching: from its onCreate to its first onResume.
 */
class AppStatus {
    private static volatile boolean launching;

    static void setLaunching(boolean value) {
        launching = value;
    }

    static boolean isLaunching() {
        return launching;
    }
}
