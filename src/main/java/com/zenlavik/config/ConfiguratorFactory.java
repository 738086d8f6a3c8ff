/*
 * Holds one process-wide Configurator, built lazily by the two-argument getter and returned
 * afterwards by both getters; the no-argument getter throws until that first call.
 */
package com.zenlavik.config;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class ConfiguratorFactory
{
	private static Configurator config;
	
	public static Configurator getConfigurator()
	{
		if (config == null)
		{
			throw new IllegalStateException("getConfigurator(Context ctx, boolean strict) have not been called");
		}
		return config;
	}
	
	public static Configurator getConfigurator(Context ctx, boolean strict)
	{
		// Later calls return the cached instance and ignore their context and strict arguments.
		if (config == null)
		{
			boolean inited = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				try
				{
					config = new AdvancedConfigurator2(ctx, strict);
					inited = true;
				}
				catch (RuntimeException e)
				{
				}
			}
			if (!inited)
			{
				try
				{
					// Reflection probe: if Configuration lacks the size mask the base class reads,
					// the factory refuses with UnsupportedOperationException.
					Configuration.class.getDeclaredField("SCREENLAYOUT_SIZE_MASK");
					config = new AdvancedConfigurator(ctx, strict);
				}
				catch (NoSuchFieldException e)
				{
					throw new UnsupportedOperationException();
				}
			}
		}
		return config;
	}
}
