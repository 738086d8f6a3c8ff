/*
 * Configurator built from an Activity that never reports a tablet, does nothing for strict mode,
 * acceleration or alpha, and decides small screen from the display height measured once at
 * construction.
 */
package com.zenlavik.config;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

public class DefaultConfigurator implements Configurator
{
	private boolean isSmall;
	
	public DefaultConfigurator(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		isSmall = false;
		// heightPixels follows the current orientation, so a height of 400 marks small while 420
		// or more does not.
		if (dm.heightPixels < 420)
		{
			isSmall = true;
		}
	}
	
	@Override
	public boolean isTabletVersion()
	{
		return false;
	}
	
	@Override
	public boolean isSmallScreen()
	{
		return isSmall;
	}
	
	@Override
	public void strictMode()
	{
	}
	
	@Override
	public boolean isHardwareAccelerated(ImageView viewPreview)
	{
		return false;
	}
	
	@Override
	public void setAlpha(View v, float alpha)
	{
	}
	
}
