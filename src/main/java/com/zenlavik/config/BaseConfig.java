/*
 * Compile-time switches, both on; GlobalConfig repeats ENABLE_RECORDING_AFTER_EXIT.
 */
package com.zenlavik.config;

public class BaseConfig
{
	public static final boolean ENABLE_RECORDING_AFTER_EXIT = true;
	public static final boolean ENABLE_TIMEOUT_RESTART = true;
}
