package com.zenlavik.foundation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Fragment-capable counterpart of BaseActivity: onCreate builds the UI through onInitUI.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onInitUI();
	}

	public void onInitUI() {
	}
}
