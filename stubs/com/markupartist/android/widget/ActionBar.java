/*
 * Stand-in for com.markupartist.android.widget.ActionBar (the outside "android-actionbar" widget,
 * in the modified form this app calls; no registry serves it). A bar showing the title and, at its
 * right, one button per added action.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	private final TextView title;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xFF263238);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(16, 0, 16, 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** The second argument is unused (callers pass 0). */
	public void setTitle(int resId, int unused) {
		title.setText(resId == 0 ? "" : getContext().getString(resId));
	}

	public void setTitle(String text, int unused) {
		title.setText(text);
	}

	public void addAction(final AbstractAction action) {
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		action.button = button;
		action.setEnabled(action.enabled);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public static abstract class AbstractAction {
		private final int drawable, disabledDrawable;
		private boolean enabled = true;
		private ImageButton button;

		/** The icon shown while the action is enabled and the one shown while it is disabled. */
		public AbstractAction(int drawable, int disabledDrawable) {
			this.drawable = drawable;
			this.disabledDrawable = disabledDrawable;
		}

		public abstract void performAction(View view);

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (button != null) {
				button.setEnabled(enabled);
				button.setAlpha(enabled ? 1f : 0.4f);
				button.setImageResource(enabled ? drawable : disabledDrawable);
			}
		}
	}
}
