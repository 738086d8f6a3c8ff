package com.zenlavik.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales views laid out in pixels of a portrait design size to the screen. Mode 0 scales by the
 * width; mode 1 fits both width and height. The screen is measured as portrait whatever its
 * orientation, so the factor does not change on rotation.
 */
public class ScreenScaler {
    private final float factor;

    public ScreenScaler(Context context, int designWidth, int designHeight, int mode) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float byWidth = (float) Math.min(metrics.widthPixels, metrics.heightPixels) / designWidth;
        float byHeight = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / designHeight;
        this.factor = mode == 1 ? Math.min(byWidth, byHeight) : byWidth;
    }

    private int px(int value) {
        return Math.round(value * this.factor);
    }

    /**
     * Scales the view's fixed sizes, margins, padding and text size, then those of its children.
     */
    public void scale(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) {
                params.width = px(params.width);
            }
            if (params.height > 0) {
                params.height = px(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(px(margins.leftMargin), px(margins.topMargin), px(margins.rightMargin), px(margins.bottomMargin));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(px(view.getPaddingLeft()), px(view.getPaddingTop()), px(view.getPaddingRight()), px(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * this.factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i));
            }
        }
    }
}
