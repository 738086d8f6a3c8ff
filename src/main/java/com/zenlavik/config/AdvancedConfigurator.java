/*
 * Reads the screen-size bits of the context's configuration once, in the constructor, and answers
 * the Configurator queries from the cached tablet and small-screen flags; its two view methods do
 * nothing, leaving them for a subclass to override.
 */
package com.zenlavik.config;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

public class AdvancedConfigurator implements Configurator
{
	private boolean isSmall;
	private boolean isTablet;
	private final boolean strict;
	
	public AdvancedConfigurator(Context ctx, boolean strict)
	{
		this.strict = strict;
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Tablet is the default, so only SMALL, NORMAL and LARGE clear it; XLARGE and an undefined
		// size both count as tablet.
		isTablet = true;
		switch (size)
		{
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			isTablet = false;
		}
		size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isSmall = false;
		if (size == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			isSmall = true;
		}
	}
	
	public boolean isTabletVersion()
	{
		return isTablet;
	}
	
	public boolean isSmallScreen()
	{
		return isSmall;
	}
	
	@Override
	public void strictMode()
	{
		try
		{
			// Needs strict true at construction; a ClassNotFoundException is swallowed, so nothing
			// runs when the platform class is absent.
			if (strict && Class.forName("android.os.StrictMode") != null)
			{
				StrictMode.strictMode();
			}
		}
		catch (ClassNotFoundException e)
		{
			// ignore
		}
	}
	
	public boolean isHardwareAccelerated(ImageView viewPreview)
	{
		return false;
	}
	
	public void setAlpha(View v, float alpha)
	{
	}
}
