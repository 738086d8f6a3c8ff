package com.zenlavik.config;

/**
 * Turns on the platform's strict mode for debugging: every thread and VM violation is logged.
 */
public class StrictMode
{
	public static void strictMode()
	{
		android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
				.detectAll().penaltyLog().build());
		android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
				.detectAll().penaltyLog().build());
	}
}
