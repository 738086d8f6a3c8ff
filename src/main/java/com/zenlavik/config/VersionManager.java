/*
 * Returns the class for each app role, namely starter, Wi-Fi, gallery, full image and alarm, so
 * callers reach the concrete component through one place; each getter returns a raw Class and
 * keeps no state.
 */
package com.zenlavik.config;

import com.zenlavik.camera.AlarmReceiver;
import com.zenlavik.camera.GalleryActivity;
import com.zenlavik.camera.ImageViewActivity;
import com.zenlavik.camera.StarterActivity;
import com.zenlavik.camera.WifiActivity;

public class VersionManager
{
	public static Class getStarter()
	{
		return StarterActivity.class;
	}
	
	public static Class getWifi()
	{
		return WifiActivity.class;
	}
	
	public static Class getGallery()
	{
		return GalleryActivity.class;
	}
	
	public static Class getFullImage()
	{
		return ImageViewActivity.class;
	}
	
	public static Class getAlarm()
	{
		return AlarmReceiver.class;
	}
}
