/*
 * Finds the title bar once through ContextHolder.get() and keeps it in a static field until
 * WidgetState.reset clears it for a new activity; getLeft1Image returns null until initialize has
 * looked up the button.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavik.camera.R;
import com.zenlavik.core.ContextHolder;

/**
 * The title bar in the current activity's layout (R.id.action_bar), with the menu button on its
 * left (R.id.left1).
 */
public class FNActionBar extends LinearLayout {
    static FNActionBar instance;
    private ImageView left1;

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static FNActionBar getInstance() {
        if (instance == null) {
            // A null result is not kept, so a later call searches again.
            instance = (FNActionBar) ContextHolder.get().findViewById(R.id.action_bar);
        }
        return instance;
    }

    public void initialize() {
        this.left1 = (ImageView) findViewById(R.id.left1);
    }

    public ImageView getLeft1Image() {
        return this.left1;
    }
}
