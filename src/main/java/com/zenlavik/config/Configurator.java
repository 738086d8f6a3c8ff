/*
 * Device-dependent queries and view operations, reached through whichever implementation
 * ConfiguratorFactory has built.
 */
package com.zenlavik.config;

import android.view.View;
import android.widget.ImageView;

public interface Configurator
{
	public boolean isTabletVersion();
	public boolean isSmallScreen();
	public void strictMode();
	public boolean isHardwareAccelerated(ImageView viewPreview);
	public void setAlpha(View v, float alpha);
}
