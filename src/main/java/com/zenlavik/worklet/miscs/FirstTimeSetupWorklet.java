/*
 * Gates a one-time setup worklet, built with a fixed id, the UI-thread category and low priority,
 * on a preference flag that executeWorklet reads and setCompleted clears.
 */
package com.zenlavik.worklet.miscs;

import android.content.SharedPreferences;

import com.zenlavik.worklet.Worklet;

public abstract class FirstTimeSetupWorklet extends Worklet
{
	public static final int WORKLET_ID_SETUP = 1000;
	
	public static final String FIRST_TIME_SETUP = "com.innostream.FIRST_TIME_SETUP";
	
	//====================================================================================
	public FirstTimeSetupWorklet()
	{
		super(WORKLET_ID_SETUP, CATEGORY_UI_THREAD, PRI_LOW);
	}
	//====================================================================================
	public static boolean executeWorklet(SharedPreferences pref)
	{
		// A missing key reads as true, so setup counts as due until setCompleted has stored false.
		return pref.getBoolean(FIRST_TIME_SETUP, true);
	}	

	//===========================================================================
	public static void setCompleted(SharedPreferences pref)
	{
		pref.edit().putBoolean(FIRST_TIME_SETUP, false).commit();
	}
}
