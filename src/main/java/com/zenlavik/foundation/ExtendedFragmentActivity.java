package com.zenlavik.foundation;

import android.view.ViewStub;
import android.view.Window;

/**
 * Extended fragment activity with a title-less base layout whose content is
 * inflated into a stub, or a custom layout.
 */
public abstract class ExtendedFragmentActivity extends BaseFragmentActivity {
	
	protected boolean isCustomLayout() {
		return false;
	}
	
	/**
	 * Subclasses returning true from isCustomLayout must override this.
	 */
	protected int getCustomLayout() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onInitUI() {
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(this.isCustomLayout()) {
			this.setContentView(this.getCustomLayout());
		} else {
			this.setContentView(this.getBaseLayout());
			ViewStub stub = (ViewStub) findViewById(this.getContentStubView());
			stub.setLayoutResource(this.getContentLayout());
			stub.inflate();
		}

		super.onInitUI();
	}

	protected abstract int getBaseLayout();
	protected abstract int getContentStubView();
	protected abstract int getContentLayout();
}
