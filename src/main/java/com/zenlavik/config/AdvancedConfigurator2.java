/*
 * Keeps the parent's screen flags and strict-mode handling but forwards hardware acceleration and
 * alpha to the View methods added in Honeycomb; the factory builds it only on that level or newer.
 */
package com.zenlavik.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

public class AdvancedConfigurator2 extends AdvancedConfigurator
{
	public AdvancedConfigurator2(Context ctx, boolean strict)
	{
		super(ctx, strict);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean isHardwareAccelerated(ImageView viewPreview)
	{
		return viewPreview.isHardwareAccelerated();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAlpha(View v, float alpha)
	{
		v.setAlpha(alpha);
	}
}
