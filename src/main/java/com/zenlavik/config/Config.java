package com.zenlavik.config;

import com.zenlavik.camera.R;

public class Config
{
 // for AMBA API version
	public static final int AMBA_API1 = 1;
 	public static final int AMBA_API2 = 2;
	
	 // for APP model
	public static final int AMBA = 1;
	public static final int SEAGULL = 2;
	
	// for APP version
	public static final int VERSION_STREAMING = 1;
	public static final int VERSION_CAMERA = 2;
	public static final int VERSION_CARDV = 3; // CarDV
	/**
	 * Selects the CarDV build among the three version codes above.
	 */
	public static final int VERSION = VERSION_CARDV;
	
	// tokenid array for Amba
	public static final boolean AMBA_TOKENID_ARRAY = false;
	
	public static final int RESTART_TIME = 500;
	/**
	 * Milliseconds, so 75000 is 75 seconds.
	 */
	public static final int TIMEOUT = 75000; // 75s
	public static final int CAMERA_INIT_TRY_COUNT = 0;
	
	/**
	 * Multiplied as int before widening to long: 104,857,600 bytes fits, but going past about 2047
	 * MB would overflow.
	 */
	public static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;
	public static final long MIN_FREE_SPACE = 100 * 1024 * 1024;
	
	public static final long LOGO_TIMING = 800;
	public static final int SYNC_RECORDING_TIME = 60000;
	public static final long SHOW_WHITE_SCREEN_TIME = 100;
	public static final boolean STOP_RTP_ON_PTP_OP = true;
	public static final boolean STOP_RTP_ON_PTP_OP_TAKING_PHOTO = true;
	
	//////////////////////
	
	public static final int APP_MODEL;
	/**
	 * Initialized in its declaration, so it is a compile-time constant, unlike the blank finals
	 * set in the static block.
	 */
	public static final int AMBA_API_VERSION = AMBA_API2; // API version
	public static final boolean RTSP_REFRESH_SUPPORT; // Re-connect when RTSP timeout.
	public static final boolean VIDEO_RESOLUTION_SELECT_SUPPORT;
	public static final boolean LOW_RESOLUTION_CLIP_SUPPORT;
	public static final boolean NO_WIFI_SCREEN;
	public static final boolean NO_EVENT;
	public static final boolean NO_STREAMING;
	public static final boolean NO_GALLERY;
	public static final boolean DISCOVERY_DEVICE_IP;
	public static final boolean NO_POLLING_EVENT; // Polling by NetworkInfo instead of EVENT_COMPLETED.
	public static final boolean ZOOM_GESTURE_SUPPORT; // Support Zoom through Touch screen gesture.
	public static final boolean OPTICAL_ZOOM_SUPPORT; // Support hardware zoom.
	public static final boolean FILE_SORT_SUPPORT = true; // Support file sorting on main page.
	public static final boolean FORMAT_SUPPORT = true; // Support formatting.
	public static final boolean DOWNLOAD_SIZE; // Query size of remote file for error detection.
	public static final boolean FILE_LIST_DURING_RECORD; // Support to get file list during recording
	public static final boolean PLAY_SOUND_DELAY;
	public static final boolean FW_VERSION_SUPPORT; // Check if firmware has been updated.
	public static final boolean DEBUG_VLC;
	public static final boolean PLAYBACK_SUPPORT;
	public static final boolean STOP_RECORDING_BEFORE_EXIT;
	public static final boolean SEAGULL_RECORD_COMPLETE_FLOW;
	public static final boolean SEAGULL_CAPTURE_COMPLETE_FLOW; 
	public static final boolean SEAGULL_HANDLE_VF_FLOW; // Enables video thread and resolution switching when video is recording/capturing.
	
	public static final boolean DEBUG;
	public static final boolean INIT_IN_START;
	public static final boolean START_LOGO_SUPPORT;
	public static final boolean KILL_PROCESS = true;
	public static final boolean LOCAL_ACCESS = false; // Access MP4 from local SD
	
	/**
	 * Not final, so this can be reassigned at run time; it holds a string resource id, not text.
	 */
	public static int APP_NAME; // APP name.
	public static int APP_ABOUT_INFO; // About info.
	
	public static final boolean DEBUG_DETAILED = false;
	
	public static final boolean WIFI_CONFIG_SUPPORT; 
	public static final boolean RECORD_STOP_DIALOG_SUPPORT;
	
	public static final long RESCAN_ELAPSE_TIME;
	
	/**
	 * Blank finals must each be assigned exactly once here. Values set here are not inlined into
	 * other classes, so reading one forces this class and its R references to load.
	 */
	static
	{
		APP_MODEL = AMBA;
		DEBUG = true;
		RTSP_REFRESH_SUPPORT = true;
		VIDEO_RESOLUTION_SELECT_SUPPORT = true;
		LOW_RESOLUTION_CLIP_SUPPORT = true;
		NO_WIFI_SCREEN = true;
		NO_EVENT = false;
		NO_STREAMING = false;
		NO_GALLERY = false;
		DISCOVERY_DEVICE_IP = false;
		NO_POLLING_EVENT = false;
		ZOOM_GESTURE_SUPPORT = true;
		OPTICAL_ZOOM_SUPPORT = false;
		FILE_LIST_DURING_RECORD = true;
		FW_VERSION_SUPPORT = true;
		DEBUG_VLC = false;
		SEAGULL_RECORD_COMPLETE_FLOW = true;
		SEAGULL_CAPTURE_COMPLETE_FLOW = false; 
		SEAGULL_HANDLE_VF_FLOW = false;
		PLAYBACK_SUPPORT = false; // disable video playback feature
		DOWNLOAD_SIZE = false;
		PLAY_SOUND_DELAY = false;
		STOP_RECORDING_BEFORE_EXIT = false;
		INIT_IN_START = true;
		START_LOGO_SUPPORT = true;
		APP_NAME = R.string.launcher_name;
		APP_ABOUT_INFO = R.string.setting_about_info;
		
		WIFI_CONFIG_SUPPORT = false;
		RECORD_STOP_DIALOG_SUPPORT  = true;
		// 30 * 1000 = 30000 ms, the same value as GlobalConfig.RESCAN_ELAPSE_TIME.
		RESCAN_ELAPSE_TIME = 30 * 1000;
	}
	
	public static final boolean EVENT_FOLDER_SUPPORT; // Support Event folder feature.
	public static final boolean EVENT_DELETE_SUPPORT; // Support Delete Event
	public static final boolean RESOLUTION_ITEMS_LIST_SUPPORT;
	
	/**
	 * Static blocks run in textual order, after the block above.
	 */
	static
	{
		EVENT_FOLDER_SUPPORT = true;
		EVENT_DELETE_SUPPORT = true;
		RESOLUTION_ITEMS_LIST_SUPPORT = true;
	}
}
