package com.zenlavik.ctrl;
import android.util.Log;
import com.zenlavik.cameraviewer.CameraImageAdapter;
import com.zenlavik.cameraviewer.EventImageAdapter;
import com.zenlavik.cameraviewer.VideoImageAdapter;
import com.zenlavik.foundation.ExtendedActivity;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JsonProtocol
{
	private static final int SERVERPORT = 7878;

	public static final int bufferSize = 10240;
	/**
	 * This is 1 MiB, 1,048,576 bytes. videoThumbSize reuses it, so changing readSize changes both.
	 */
	public static final int readSize = 1 * 1024 * 1024;
	public static final int videoThumbSize = readSize;
	
	public static final int jsonCmdRetry = 5;
	private static Socket ctrlSocket = null;
	private static Socket dataSocket = null;
	byte []getMessageBuf = new byte [1024];
	private static int TokenID = 0;
	private static boolean isRecording = false;
	private static boolean isLiveView = true;
	private static int isCancelDownload = 0;

	public static final String START = "start";
	public static final String STOP = "stop";

	public static final String OFF = "off";
	public static final String ON = "on";

	public static final String RECORDING = "record";
	public static final String PREVIEW = "vf";
	public static final String PHOTO_MODE = "photo_mode";
	public static final String PB_MODE = "pb";
	private static String md5sum = "";
	public static int fileCompleteSize = 0;
	public static final Object KEY = new Object();

	// Error codes
    public static final int SESSION_START_FAIL =	-3;
    public static final int UNKNOWN_ERROR =			-1;
    public static final int NO_MORE_SPACE =			-17;
    public static final int NO_MORE_MEMORY =		-19;
    public static final int NO_MORE_MEMSPACE =		-15;
	
    public static final int MSGID_START_SESSION			= 0x0101;
	public static final int MSGID_STOP_SESSION			= 0x0102;
	public static final int MSGID_STOP_VF				= 0x0104;
	
	/**
	 * Every setter id below shares the value 2, and MSGID_GET_VIDEO_SIZE and MSGID_GET_STREAM_TYPE
	 * share 1. The value alone can't tell these commands apart, and two of them can't be separate
	 * case labels in one switch.
	 */
	public static final int MSGID_SET_CLOCK				= 2;
    public static final int MSGID_SET_VIDEO_SIZE        = 2;
    public static final int MSGID_SET_IMAGE_SIZE        = 2;
    public static final int MSGID_SET_PHOTO_STAMP       = 2;
    public static final int MSGID_SET_TIMELAPSE_PHOTO   = 2;
    public static final int MSGID_SET_MULTI_CHANNEL_OFF = 2;
    public static final int MSGID_SET_MULTI_CHANNEL_ON  = 2;
    public static final int MSGID_SET_STREAMING_ON      = 2;
    public static final int MSGID_SET_STREAM_TYPE_RTSP  = 2;
    public static final int MSGID_SET_STREAM_TYPE_HTTP  = 2;
    public static final int MSGID_SET_STREAM_TYPE_MJPG  = 2;
    public static final int MSGID_SET_STREAMING_OFF     = 2;
    public static final int MSGID_SET_TIMELAPSE_PHOTO_INTERVAL = 2;
    public static final int MSGID_SET_STD_DEF_VIDEO_ON  = 2;
    public static final int MSGID_SET_STD_DEF_VIDEO_OFF = 2;
    public static final int MSGID_SET_CONFIG            = 2;
	public static final int MSGID_GET_VIDEO_SIZE		= 1;
	public static final int MSGID_GET_TOTAL_SPACE		= 5;
	public static final int MSGID_GET_NUMB_FILES		= 6;
	public static final int MSGID_GET_STREAM_TYPE		= 1;
	public static final int MSGID_GET_SETTING_OPTIONS   = 9;

	public static final int MSGID_RECORD_START			= 0x0201;
	public static final int MSGID_RECORD_STOP			= 0x0202;
	public static final int MSGID_RESET_VF				= 0x0103;
	
	public static final int MSGID_GET_THUMB				= 0x0401;
	public static final int MSGID_GET_MEDIAINFO			= 0x0402;
	public static final int MSGID_GET_RECORDING_TIME    = 0x0203;
	public static final int MSGID_TAKE_PHOTO			= 0x0301;
	public static final int MSGID_WIFI_RESTART			= 0x0601;
	public static final int MSGID_QUERY_SESSION_HOLDER	= 0x0701;

	// DISK commands
	public static final int MSGID_LS					= 0x0502;
	public static final int MSGID_PWD					= 0x0504;

	public static final int MSGID_PUT_FILE				= 0x0506;
	public static final int MSGID_STOP_FILE				= 0x0507;
	
	public static final int	PARAM_OP_MODE				= 0xd001;
	public static final int	PARAM_APP_EXIT				= 0xe001;
	public static final int	PARAM_COMPLETE_OK			= 0x4001;
	public static final int	PARAM_COMPLETE_NG			= 0x4002;
	public static final int	PARAM_BATTERY				= 0x3801;
	public static final int	PARAM_CAPTURE_TRIG_OFF		= 0x3201;
	public static final int	PARAM_CAPTURE_TRIG_ON		= 0x3202;
	public static final int	PARAM_CARD_IN				= 0x3701;
	public static final int	PARAM_CARD_OUT				= 0x3702;
	public static final int	PARAM_CARD_ERROR			= 0x370f;
		
	public static final int ZOOM_INC					= 50;
	
	public static final String ZOOM_CURRENT 			= "current";
	public static final String ZOOM_MAX 				= "max";
	public static final String ZOOM_RATIO 				= "ratio";
	public static final String ZOOM_STATUS 				= "status";

	public static final String	THUMB_TYPE_PHOTO		= "thumb";
	public static final String	THUMB_TYPE_VIDEO		= "idr";
	public static final String	THUMB_TYPE_FULLVIEW		= "fullview";	

	public static final int ZOOM_STATUS_IDLE			= 0;
	public static final int ZOOM_STATUS_ZOOMING			= 1;
	public static final int ZOOM_STATUS_BLOCKING		= 2;
	/** ズーム処理 （ズーム状態）*/
	public static int ZOOM_CUR_STATUS					= ZOOM_STATUS_IDLE;
		
	private static final String[] POWER_VALUES			= new String[] { "0", "1" };
	private static final String[] AWB_VALUES			= new String[] { "1", "2", "3", "4", "5" };
	private static final String[] CAPTURE_TL_INTERVAL_VALUES = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
	/**
	 * "0xFFFF" is kept as text, so Integer.parseInt rejects it, as it does "Event" in
	 * VIDEO_TL_INTERVAL_VALUES.
	 */
	private static final String[] CAPTURE_TL_DURATION_VALUES = new String[] { "1", "2", "3", "4", "5", "6", "7", "0xFFFF" };
	private static final String[] BURST_VALUES			= new String[] { "1", "2", "3", "4" };
	private static final String[] BURST_INTERVAL_VALUES	= new String[] { "1", "2", "3", "4", "5", "6" };
	private static final String[] VIDEO_TL_INTERVAL_VALUES	= new String[] { "1", "2", "3", "4", "Event" };
	private static final String[] VIDEO_TL_DURATION_VALUES	= new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	private static final String[] DATE_STAMP_VALUES		= new String[] { "0", "1", "2" };

	/**
	 * These three lists are static, so every JsonProtocol instance shares them.
	 * Collections.synchronizedList locks single calls, but iteration must hold the list's own
	 * monitor.
	 */
	private static final List<ImageRef> videoItems = Collections.synchronizedList(new ArrayList<ImageRef>());
	private static final List<ImageRef> photoItems = Collections.synchronizedList(new ArrayList<ImageRef>());
	private static final List<ImageRef> eventItems = Collections.synchronizedList(new ArrayList<ImageRef>());

	private static final AtomicBoolean connected	= new AtomicBoolean();

    public static final int UPDATE_CONFIG 			= 0xa001;

    public static final String PRECISE_CONT = "Precise Cont.";
	public static final String RTSP = "rtsp";
	public static final String WIFI_MODE_STA = "sta";
	public static final String WIFI_MODE_AP = "ap";

	public static String wifiMode = WIFI_MODE_AP;
	public static final String WIFI_MODE = "WIFI_MODE";
	public static final String WIFI_STA_SSID = "ESSID";
	public static final String WIFI_STA_PASSWORD = "PASSWORD";
	public static String wifiStaSSid;
	public static String wifiStaPassword;

	private EventListener eventListener;
	private Thread checkEventThread;
	private boolean isCheckEventThreadRunning = false;
	private Thread updateBatteryThread;
	private boolean isUpdateBatteryThreadRunning = false;
	private FileWalker fileWalker;

	// Flash
	private String curFlashMode;
	private boolean supportFlash;
	private String[] captureMode;
	private boolean supportCaptureMode = false;
	private String curCaptureMode = "precise quality"; 
	private String []awbStr;

	private boolean supportVideoTimelapse = false;
	private String curVideoTimelapse = OFF;
	private boolean supportPhotoTimelapse = false;
	private String curPhotoTimelapse = OFF;

	/**
	 * This and the other setting indices start at -1, which is never a valid array index, so check
	 * the value before indexing the matching option arrays.
	 */
	private final AtomicInteger aCaptureMode = new AtomicInteger(-1);

	// Photo and Video settings
	private String curVideoSizeMode;
	private boolean supportVideoSize;
	private String[] videoSizeModes;
	private String[] videoSizeModesStr;
	private String[] videoSizeModesStrComplete;
	private String[] videoSizeModesSizeStr;
	private int []videoSizeModesResId;
	
	private String curImageSizeMode;
	private boolean supportImageSize;
	private String[] imageSizeModes;
	private String[] imageSizeModesSizeStr;
	private String[] imageSizeModesStr;
	private String[] imageSizeModesStrComplete;
	private int []imageSizeModesResId;
	private String curTimerMode;
	private boolean supportTimer;
	private String[] timerModes;
	private String[] timerModesStr;
	private String timerOffStr;
	private String noSdStr;
	private boolean supportZoom;

	private final AtomicInteger aVideoQuality = new AtomicInteger(-1);
	private String [] videoStampOpt;
	private String [] videoQualityOpt;
	private String [] videoQualityStr;
	private final AtomicInteger aVideoWDR = new AtomicInteger(-1);
	private String [] videoWDROpt;
	private String [] videoWDRStr;
	private final AtomicInteger aVideoStamp = new AtomicInteger(-1);
	private String [] videoStampStr;
	private String [] videoStampDateOpt;
	private String [] videoStampDateStr;
	private final AtomicInteger aVideoStampDate = new AtomicInteger(-1);
	private String [] videoStampTimeOpt;
	private String [] videoStampTimeStr;
	private final AtomicInteger aVideoStampTime = new AtomicInteger(-1);
	private String [] videoStampDriverIdOpt;
	private String [] videoStampDriverIdStr;
	private final AtomicInteger aVideoStampDriverId = new AtomicInteger(-1);
	private String [] videoTimelapse;

	private String [] photoQualityOpt;
	private final AtomicInteger aPhotoQuality = new AtomicInteger(-1);
	private String [] photoQualityStr;
	private String [] photoStampOpt;
	private final AtomicInteger aPhotoStamp = new AtomicInteger(-1);
	private String [] photoStampStr;
	private String [] photoStampDateOpt;
	private final AtomicInteger aPhotoStampDate = new AtomicInteger(-1);
	private String [] photoStampDateStr;
	private String [] photoStampTimeOpt;
	private final AtomicInteger aPhotoStampTime = new AtomicInteger(-1);
	private String [] photoStampTimeStr;
	private String [] photoStampDriverIdOpt;
	private final AtomicInteger aPhotoStampDriverId = new AtomicInteger(-1);
	private String [] photoStampDriverIdStr;
	private String [] photoTimelapse;
	private final AtomicInteger aMicrophone = new AtomicInteger(-1);
	private String [] microphoneOpt;
	private String [] microphoneStr;
	private final AtomicInteger aLanguage = new AtomicInteger(-1);
	private String [] languageOpt;
	private String [] languageStr;

	private double apiVersion = 2.0;
	private final AtomicInteger aDownloadSize = new AtomicInteger(-1);
	private String [] downloadSizeStr;
	private final AtomicInteger aPlayBack = new AtomicInteger(-1);
	private String [] playBackStr;
	private final AtomicInteger aFileSort = new AtomicInteger(-1);
	private String [] fileSortStr;

	private final AtomicInteger aWifiConfig = new AtomicInteger(-1);
	private String [] wifiConfigStr;

	private final AtomicInteger powerSupply = new AtomicInteger(-1);
	private String [] powerStr;


	private final AtomicInteger awb = new AtomicInteger(-1);
	private final AtomicInteger captureTimelaspeInterval = new AtomicInteger(-1);
	private String [] captureTimelaspeIntervalStr;
	private final AtomicInteger captureTimelaspeDuration = new AtomicInteger(-1);
	private String [] captureTimelaspeDurationStr;
	private final AtomicInteger burstMode = new AtomicInteger(-1);
	private String [] burstStr;
	private final AtomicInteger burstInterval = new AtomicInteger(-1);
	private String [] burstIntervalStr;
	private final AtomicInteger videoTimelaspeInterval = new AtomicInteger(-1);
	private String [] videoTimelaspeIntervalStr;
	private final AtomicInteger videoTimelaspeDuration = new AtomicInteger(-1);
	private String [] videoTimelaspeDurationStr;
	private final AtomicInteger dateStamp = new AtomicInteger(-1);
	private String [] dateStampStr;
	private final AtomicInteger aDefaultSetting = new AtomicInteger(-1);

	private String totalSpaceSize = "0";
	private String freeSpaceSize = "0";
	private String sMaxZoom = "0";

	private final CameraImageAdapter imagesList = new CameraImageAdapter();
	private final VideoImageAdapter videoList = new VideoImageAdapter();
	private final EventImageAdapter eventList = new EventImageAdapter();

	private final AtomicBoolean formating	= new AtomicBoolean();
	private final AtomicInteger zoomMax		= new AtomicInteger();
	private final AtomicInteger zoom		= new AtomicInteger();
	private final AtomicInteger freeRecording	= new AtomicInteger();
	private final AtomicLong freeImages		= new AtomicLong();
	private final AtomicLong freeKb			= new AtomicLong();
	private String productName = "LinkinEyes";
	private String fwVersion = "Fusion Next";

	private String logo = "/tmp/fuse_z/logo.jpg";
	private String eventFolder = "/tmp/fuse_d/EVENT/";
	private String mediaFolder = "/tmp/fuse_d/DCIM/";
	private String secPosfix = "_thm";

	private String defaultMode = "idle";
	private int supportedMode = 3;

	public static String getCardTypeString(long type)
	{
		String name = "UNKNOWN";
		// The long is narrowed to int before matching, so only its low 32 bits count. Codes not
		// listed here, PARAM_BATTERY among them, give "UNKNOWN". For example, 0x3701 gives
		// "PARAM_CARD_IN".
		int t = (int) type;
		switch(t)
		{
		case PARAM_CARD_IN:
			name = "PARAM_CARD_IN";
			break;
		case PARAM_CARD_ERROR:
			name = "PARAM_CARD_ERROR";
			break;
		case PARAM_CARD_OUT:
			name = "PARAM_CARD_OUT";
			break;
		case PARAM_COMPLETE_OK:
			name = "PARAM_COMPLETE_OK";
			break;
		case PARAM_COMPLETE_NG:
			name = "PARAM_COMPLETE_NG";
			break;
		case PARAM_APP_EXIT:
			name = "PARAM_APP_EXIT";
			break;
			
		case PARAM_CAPTURE_TRIG_OFF:
			name = "PARAM_CAPTURE_TRIG_OFF";
			break;
			
		case PARAM_CAPTURE_TRIG_ON:
			name = "PARAM_CAPTURE_TRIG_ON";
			break;
		
		}
		return name;
	}

	/**
	 * This returns the live shared list, not a copy, so a caller's changes are seen by every
	 * instance.
	 */
	public List<ImageRef> getVideoList()
	{
		return videoItems;
	}
	
	public List<ImageRef> getPhotoList()
	{
		return photoItems;
	}
	
	public List<ImageRef> getEventList()
	{
		return eventItems;
	}
	
	public void removeVideoList(ImageRef ir)
	{
		synchronized (videoItems)
		{
		  // List.remove(Object) removes only the first element equal to ir.
		  videoItems.remove(ir);
		}
	}

	public void removeVideoList(String fileName)
	{
		ImageRef ir;
		if (videoItems != null)
		{

			// Only the first item whose file name is a substring of fileName is removed, and the
			// method then returns. A longer path or name that includes the item's name also
			// matches. The end log is written only when nothing matched.
			for (int i = 0; i < videoItems.size(); i++)
			{
				ir = videoItems.get(i);
				if (fileName.contains(ir.getFileName()))
				{
					synchronized (videoItems)
					{
						videoItems.remove(ir);
						Log.e(getClass().getSimpleName(), "removeVideoList, remove item = " + ir.getFileName());
					}
					return;
				}

			}
			Log.e(getClass().getSimpleName(), "removeVideoList, remove end ");
		}
	}
	
	public void removePhotoList(ImageRef ir)
	{
		synchronized (photoItems)
		{
		  photoItems.remove(ir);
		}
	}

	public void removeEventList(ImageRef ir)
	{
		synchronized (eventItems)
		{
			eventItems.remove(ir);
		}
	}

  public boolean isFormating()
  {
    return formating.get();
  }

	public int getMaxZoom()
	{
		int iMaxZoom;
		// This parses sMaxZoom on every call. A non-numeric string throws NumberFormatException,
		// and with sMaxZoom at its initial "0" the maximum is 0.
		iMaxZoom = Integer.parseInt(sMaxZoom);
		return iMaxZoom;
	}

	public int getCurrentZoom()
	{
		{	
			int iCurrentZoom;
			iCurrentZoom = zoom.get();
			return iCurrentZoom;
		}
	}
	
	public String getCurrentZoomStr()
	{
		String sCurrentZoom = getDigitalZoomInfo(ZOOM_RATIO); 		
		return sCurrentZoom;
	}

	public int getZoomStatus()
	{
		return ZOOM_CUR_STATUS;
	}
	
	public void setZoomStatus(int zoomStatus)
	{
		// ZOOM_CUR_STATUS is static, so calling this on any instance changes the status every
		// instance sees.
		ZOOM_CUR_STATUS = zoomStatus;
	}
	
	public String getProductName()
	{
		return productName;
	}

	public String getFwVersion()
	{
		return fwVersion;
	}

	public int incCurrentZoom(ExtendedActivity act, int incVal)
	{
		// The counter is advanced atomically first. The clamp to getMaxZoom() applies only to the
		// value sent and returned. For example, zoom 980, incVal 50 and max 1000 give 1000.
		int val = zoom.addAndGet(incVal);
		if(val > getMaxZoom())
		{
			val = getMaxZoom();
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	public int incCurrentZoom(ExtendedActivity act)
	{
		// This works like the overload above with a fixed step of ZOOM_INC (50).
		int val = zoom.addAndGet(ZOOM_INC);
		if(val > getMaxZoom())
		{
			val = getMaxZoom();
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	
	public int decCurrentZoom(ExtendedActivity act, int decVal)
	{
		// The value sent and returned is clamped at 0. For example, zoom 30 and decVal 50 give 0.
		int val = zoom.addAndGet(-decVal);
		if(val <= 0)
		{
			val = 0;
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}
	public int decCurrentZoom(ExtendedActivity act)
	{
		// This works like the overload above with a fixed step of ZOOM_INC (50).
		int val = zoom.addAndGet(-ZOOM_INC);
		if(val <= 0)
		{
			val = 0;
		}
		String sVal = String.valueOf(val);
		setZoomValue(act, act, sVal);
		return val; 
	}

	public long getFreeImages()
	{
		return freeImages.longValue();
	}
	
	public long getFreeKb()
	{
		return freeKb.longValue();
	}
	
	public int getFreeVideoTime()
	{
		return freeRecording.intValue();
	}

	public String getFreeVideoTimeStr()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm':'ss", Locale.US);
		// This builds today's midnight and adds the free seconds, so the result reads as a
		// duration. For example, 3725 s gives "01:02:05". Past 24 hours it wraps, so 90000 s gives
		// "01:00:00". Only hours, minutes and seconds are formatted, so leftover milliseconds
		// don't matter.
		Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.add(Calendar.SECOND, getFreeVideoTime());

    return sdf.format(c.getTime());
	}
	
	public void setEventListener(EventListener eventListener)
	{
		this.eventListener = eventListener;
	}
	
	public void removeEventListener()
	{
		// After this, eventListener is null until setEventListener is called again.
		eventListener = null;
	}

	public Future connect(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener)
	{
		return connect(act, timeoutListener, true, 0);
	}
	
	public static interface EventListener
	{
    public void fileAdded();
		public void formatted();
		public void recordingStopped();
		public void vfStop(String mess);
		public void vfStart();
		public void powerOff();
		public void updateStorageStatus(boolean removed);
		public void updateStorage(long totalSize, long freeSpaceSize, int capturedImages);
		public void captureComplete();
		public void updateRecordStatus(boolean hasDCIM, String mediaFolder);
		public void timeout();
		public void cardInfo(long type, int status);
	    public void fileDeleted(String fileName);
	    public void folderAdded();		
		public void disconnectHDMI();
		public void showZoomInfo(String token);
		public void unknown();
	}
}
