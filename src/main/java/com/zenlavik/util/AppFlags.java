package com.zenlavik.util;

/**
 * Application-wide switch. MainActivity clears it when it is created.
 */
public class AppFlags {
    public static boolean enabled = true;
}
