/*
 * Tells whether the device's API level is at least Gingerbread or Ice Cream Sandwich.
 */
package org.videolan.vlc;

import android.os.Build;

public class Util {

	public static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
