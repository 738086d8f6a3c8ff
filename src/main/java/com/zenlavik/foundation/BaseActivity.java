package com.zenlavik.foundation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Base of the camera screens. onCreate runs the hooks in the order the screens rely on:
 * assignApplication, onActivityCreate, onInitUI (sets the content view), onInitOrientationUI.
 * The back key goes to onBack first.
 */
public abstract class BaseActivity extends Activity {

	/** Set when the screen is left to restart the app; read on destroy. */
	protected boolean restart;
	protected SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		assignApplication();
		onActivityCreate(savedInstanceState);
		onInitUI();
		onInitOrientationUI(getResources().getConfiguration());
	}

	protected void assignApplication() {
	}

	public void onActivityCreate(Bundle savedInstanceState) {
	}

	public void onInitUI() {
	}

	public void onInitOrientationUI(Configuration newConfig) {
	}

	public SparseArray<Object> getCapabilities() {
		return null;
	}

	/**
	 * Returns true when the back key was consumed; otherwise the activity finishes as usual.
	 */
	public boolean onBack() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!onBack()) {
			super.onBackPressed();
		}
	}

	/**
	 * Camera time "yyyy-MM-dd HH:mm:ss" (device local time) to milliseconds since the epoch; the
	 * current time when the text does not parse.
	 */
	public long Date2TimeStamp(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}
}
