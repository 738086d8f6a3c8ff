package com.zenlavik.ctrl;

import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.foundation.ExtendedActivity;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JsonProtocol {

    private EventListener eventListener;


	//cache info
    private boolean supportFlash;
    private String curFlashMode;

    private boolean supportZoom;

	private boolean supportTimer;
	private String curTimerMode;
	private String[] timerModes;
	private String[] timerModesStr;

    private boolean supportImageSize;
	private String curImageSizeMode;
	private String[] imageSizeModes;
	private String[] imageSizeModesStr;
	private String[] imageSizeModesSizeStr;
	private int[] imageSizeModesResId;
	private String[] imageSizeModesStrComplete;

	private boolean supportVideoSize;
	private String curVideoSizeMode;
	private String[] videoSizeModes;
	private String[] videoSizeModesStr;
	private String[] videoSizeModesSizeStr;
	private int[] videoSizeModesResId;
	private String[] videoSizeModesStrComplete;

	private String noSdStr;

	private String[] videoTimelapse;
	/**
	 * Timelapse stays "off" and unsupported until the camera reports otherwise.
	 */
	private String curVideoTimelapse = "off";
	private boolean supportVideoTimelapse=false;

	private String[] photoTimelapse;
	private String curPhotoTimelapse = "off";
	private boolean supportPhotoTimelapse=false;

	//capture mode
	private String[] captureMode;
	/**
	 * -1 means no capture mode has been chosen yet.
	 */
	private final AtomicInteger aCaptureMode = new AtomicInteger(-1);
	private boolean supportCaptureMode = false;
    private String curCaptureMode = "precise quality";

	//cancel download
	private static int isCancelDownload = 0;

	//dir
	private String logo = "/tmp/fuse_z/logo.jpg";
	private String eventFolder = "/tmp/fuse_d/EVENT/";
	private String mediaFolder = "/tmp/fuse_d/DCIM/";
	private String secPosfix = "_thm";

	private double apiVersion=2.0;
	private final AtomicInteger zoom = new AtomicInteger();

	private static boolean isLiveView = true;
	/**
	 * Builds a display label from a raw size mode string. A null input returns "".
	 */
	private String parseResolutionToString(String imageSize, boolean isVideo, boolean isDetail){
		String resultStr = "";
		if(imageSize == null){
			return resultStr;
		}
		// The checks use contains(), so the first match wins, and a key that holds a shorter key
		// must be tested first: "13M" comes before "3M" and "16M" before "6M" for this reason. A
		// string with no known key falls back to " 2M".
		if(!isVideo) {
			//parse image size
			if (imageSize.contains("16M")) {
				resultStr = "16M";
			}else if (imageSize.contains("13M")) {
				resultStr = "13M";
			}else if (imageSize.contains("3.8M")) {
				resultStr = "3.8M";
			}else if(imageSize.contains("3M")){
				// The leading space pads two-character labels to the width of labels such as
				// "3.8M", so a list of them lines up.
				resultStr = " 3M";
			}else if(imageSize.contains("2.8M")){
				resultStr = "2.8M";
			}else if (imageSize.contains("0.3M")){
				resultStr = "0.3M";
			}
			else if (imageSize.contains("2M")) {
				resultStr = " 2M";
			}else if(imageSize.contains("2.5M")){
				resultStr = "2.5M";
			}else if(imageSize.contains("2.1M")){
				resultStr = "2.1M";
			}else if(imageSize.contains("8M")){
				resultStr = " 8M";
			}else if(imageSize.contains("2.4M")){
				resultStr = "2.4M";
			}else if(imageSize.contains("1.3M")){
				resultStr = "1.3M";
			}else if(imageSize.contains("7.2M")){
				resultStr = "7.2M";
			}else if(imageSize.contains("12M")){
				resultStr = "12M";
			}else if(imageSize.contains("8.5M")){
				resultStr = "8.5M";
			}else if(imageSize.contains("0.9M")){
				resultStr = "0.9M";
			}else if(imageSize.contains("1.7M")){
				resultStr = "1.7M";
			}else if(imageSize.contains("1.4M")){
				resultStr = "1.4M";
			}else if(imageSize.contains("7M")){
				resultStr = " 7M";
			}else if(imageSize.contains("6M")){
				resultStr = " 6M";
			}else if(imageSize.contains("13.7M")){
				resultStr = "13.7M";
			}else if(imageSize.contains("12.2M")){
				resultStr = "12.2M";
			}else if(imageSize.contains("10.3M")){
				resultStr = "10.3M";
			}else if(imageSize.contains("1.8M")){
				resultStr = "1.8M";
			}else if(imageSize.contains("4M")){
				resultStr = " 4M";
			}
			else if(imageSize.contains("5M")){
				resultStr = " 5M";
			}else if(imageSize.contains("4.5M")){
				resultStr = "4.5M";
			}else if(imageSize.contains("2.3M")){
				resultStr = "2.3M";
			}else if(imageSize.contains("1.2M")){
				resultStr = "1.2M";
			}else if(imageSize.contains("9M")){
				resultStr = " 9M";
			}
			else {
				resultStr = " 2M";
			}
		}
		if (isVideo){
			// Only the listed modes and the 1280x720 and 1920x1080 families get a detail label.
			// Any other video mode leaves the result as "".
			if (isDetail){
				if(imageSize.equals("2304x1296 30P 16:9")) {
					resultStr = "2304x1296 30P";
				}
				else if(imageSize.equals("432x240 120P 16:9")) {
					resultStr = "432x240 120P";
				}
				else if(imageSize.equals("2560x1440 30P 16:9")) {
					resultStr = "2560x1440 30P";
				}
				else if(imageSize.equals("2560x1080 30P 21:9")) {
					resultStr = "2560x1080 30P";
				}
				else if (imageSize.contains("1280x720")) {
					if(imageSize.contains("30P")){
						resultStr = "HD 720P 30fps";
					}else if(imageSize.contains("60P")){
						resultStr = "HD 720P 60fps";
					}
					else if(imageSize.contains("120P")){
						resultStr = "HD 720P 120fps";
					}else {
						resultStr = "HD";
					}
				} else if (imageSize.contains("1920x1080")) {
					if(imageSize.contains("30P")){
						resultStr = "FHD 1080P 30fps";
					}else if(imageSize.contains("40P")){
						resultStr = "FHD 1080P 40fps";
					}else if(imageSize.contains("45P")){
						resultStr = "FHD 1080P 45fps";
					}
					else if(imageSize.contains("60P")){
						resultStr = "FHD 1080P 60fps";
					}
					else if(imageSize.contains("60I")){
						resultStr = "FHD 1080P 60I";
					}
					else {
						resultStr = "FHD";
					}
				}

			}else{
				// "240P" is tested before "40P" because "240P" contains "40P". A string with no
				// known frame rate is shown as "30P".
				if(imageSize.contains("30P")){
					resultStr = "30P";
				}else if(imageSize.contains("25P")){
					resultStr = "25P";
				}else if(imageSize.contains("50P")){
					resultStr = "50P";
				}else if(imageSize.contains("240P")){
					resultStr = "240P";
				}else if(imageSize.contains("40P")){
					resultStr = "40P";
				}

				else if(imageSize.contains("45P")){
					resultStr = "45P";
				}else if(imageSize.contains("60P")){
					resultStr = "60P";
				}
				else if(imageSize.contains("60I")){
					resultStr = "60I";
				}
				else if(imageSize.contains("48P")){
					resultStr = "48P";
				}else if(imageSize.contains("24P")){
					resultStr = "24P";
				}
				else if(imageSize.contains("15P")){
					resultStr = "15P";
				}
				else if(imageSize.contains("120P")){
					resultStr = "120P";
				}
				else	resultStr = "30P";
			}
		}
		else{
			// Detail mode keeps the short label and adds the raw mode string in brackets, so "16M"
			// becomes "16M (" + imageSize + ")".
			if(isDetail){
				resultStr=resultStr+" ("+imageSize+")";
			}
		}
		return  resultStr;
	}
 	private String parseResolutionToStringSize(String imageSize, boolean isVideo){
		String resultStr = "";
		if(imageSize == null){
			return resultStr;
		}
		// Same first-match rule as parseResolutionToString. Labels are left-padded to nine
		// characters, e.g. "  640x480", so sizes line up. Unmatched photo sizes fall back to
		// "1920x1080".
		if(!isVideo) {
			//parse image size
			if (imageSize.contains("1920x1440")) {
				resultStr = "1920x1440";
			}else if (imageSize.contains("1920x1280")) {
				resultStr = "1920x1280";
			}else if (imageSize.contains("1920x1080")) {
				resultStr = "1920x1080";
			}else if(imageSize.contains("2048x1152")){
				resultStr = "2048x1152";
			}else if(imageSize.contains("1332x998")){
				resultStr = "1332x998";
			}else if(imageSize.contains("3648x2052")){
				resultStr = "3648x2052";
			}else if (imageSize.contains("4608x3456")){
				resultStr = "4608x3456";
			}
			else if (imageSize.contains("4608x3072")){
				resultStr = "4608x3072";
			}
			else if (imageSize.contains("4608x2592")){
				resultStr = "4608x2592";
			}
			else if (imageSize.contains("4000x3000")){
				resultStr = "4000x3000";
			}
			else if (imageSize.contains("3648x2432")){
				resultStr = "3648x2432";
			}
			else if (imageSize.contains("1280x720")) {
				resultStr = " 1280x720";
			}else if(imageSize.contains("1600x1200")){
				resultStr = "1600x1200";
			}else if(imageSize.contains("1600x1066")){
				resultStr = "1600x1066";
			}
			else if(imageSize.contains("1600x900")){
				resultStr = " 1600x900";
			}
			else if(imageSize.contains("3264x2448")){
				resultStr = "3264x2448";
			}
			else if(imageSize.contains("3264x2176")){
				resultStr = "3264x2176";
			}
			else if(imageSize.contains("3264x1836")){
				resultStr = "3264x1836";
			}
			else if(imageSize.contains("640x480")){
				resultStr = "  640x480";
			}
			else if(imageSize.contains("4384x3288")){
				resultStr = "4384x3288";
			}
			else if(imageSize.contains("4384x2922")){
				resultStr = "4384x2922";
			}
			else if(imageSize.contains("4384x2466")){
				resultStr = "4384x2466";
			}
			else if(imageSize.contains("4000x2250")){
				resultStr = "4000x2250";
			}
			else if(imageSize.contains("4800x2700")){
				resultStr = "4800x2700";
			}
			else if(imageSize.contains("2048x1536")){
				resultStr = "2048x1536";
			}
			else if(imageSize.contains("2304x1536")){
				resultStr = "2304x1536";
			}
			else if(imageSize.contains("2304x1296")){
				resultStr = "2304x1296";
			}
			else if(imageSize.contains("2560x720")){
				resultStr = "2560x720";
			}
			else if(imageSize.contains("2560x1080")){
				resultStr = "2560x1080";
			}
			else if(imageSize.contains("2688x1512")){
				resultStr = "2688x1512";
			}
			else if(imageSize.contains("2592x1944")){
				resultStr = "2592x1944";
			}
			else if(imageSize.contains("2592x1728")){
				resultStr = "2592x1728";
			}
			else if(imageSize.contains("2592x1458")){
				resultStr = "2592x1458";
			}
			else if(imageSize.contains("1296x972")){
				resultStr = " 1296x972";
			}
			else {
				resultStr = "1920x1080";
			}
		}
		// Unlike the photo branch, an unmatched video size has no fallback and returns "".
		if (isVideo){
			if (imageSize.contains("2304x1296")) {
				resultStr = "2304x1296";
			}
			else if (imageSize.contains("432x240")) {
				resultStr = "  432x240";
			}
			else if (imageSize.contains("1280x720")) {
				resultStr = " 1280x720";
			}
			else if (imageSize.contains("1920x1080")) {
				resultStr = "1920x1080";
			}
			else if (imageSize.contains("2560x1440")) {
				resultStr = "2560x1440";
			}
			else if (imageSize.contains("2560x1080")) {
				resultStr = "2560x1080";
			}
			else if (imageSize.contains("1600x1200")) {
				resultStr = "1600x1200";
			}
			else if(imageSize.contains("1440x1080")){
				resultStr = "1440x1080";
			}
			else if (imageSize.contains("1600x900")) {
				resultStr = " 1600x900";
			}
			else if(imageSize.contains("848x480")){
				resultStr = "  848x480";
			}
			else if(imageSize.contains("720x480")){
				resultStr = "  720x480";
			}
			else if(imageSize.contains("1280x960")){
				resultStr = " 1280x960";
			}
			else if(imageSize.contains("960x540")){
				resultStr = "  960x540";
			}
			else if(imageSize.contains("720x400")){
				resultStr = "  720x400";
			}
			else if(imageSize.contains("640x360")){
				resultStr = "  640x360";
			}
			else if(imageSize.contains("640x480")){
				resultStr = "  640x480";
			}
			else if(imageSize.contains("432x240")){
				resultStr = "  432x240";
			}
			else if(imageSize.contains("320x240")){
				resultStr = "  320x240";
			}
			else if(imageSize.contains("352x240")){
				resultStr = "  352x240";
			}

		}

		return  resultStr;
}

	/**
	 * Maps older key names to the names used by API version 2. Null is returned as null, and any
	 * other key passes through unchanged.
	 */
	private String switchAmbaApiTo2(String key){
		if(key == null){
			return key;
		}

		if(key.equals("size")){
			key = "photo_size";
		}
		else if(key.equals("video resolution")){
			key = "video_resolution";
		}

		return key;
	}




	public boolean supportFlash() {
        return supportFlash;
    }

    /**
     * Flash sub-modes are never reported as supported, whatever supportFlash says.
     */
    public boolean supportFlashAuto() {
        return false;
    }
    public boolean supportFlashOn() {
        return false;
    }
    public boolean supportFlashOff() {
        return false;
    }

    public boolean supportFlashRedEye() {
        return false;
    }
    public String getCurrentFlashMode() {
        return curFlashMode;
    }

    /**
     * Recomputed on every call from zoom. zoom starts at 0, so this reports true until a negative
     * value is stored.
     */
    public boolean supportZoom() {
		if(zoom.get()>=0)	supportZoom = true;
		else supportZoom=false;
       return supportZoom;
    }

	public boolean supportTimer() {
		return supportTimer;
	}

	public String[] getTimerModes() {
		return timerModes;
	}

	public String[] getTimerModesStr() {
		return timerModesStr;
	}

	public String getCurrentTimer() {
		synchronized (KEY) {
			return curTimerMode;
		}
	}

	public void setTimer(String newTimer) {
		synchronized (KEY) {
			curTimerMode = newTimer;
		}
	}


	//for image
    public boolean supportImageSize() {
        return supportImageSize;
    }
	/**
	 * The cached arrays are returned as they are, not copied, so a caller that changes one changes
	 * the cache too.
	 */
	public String[] getImageSize() {
		return imageSizeModes;
	}

    public String[] getImageStr() {
		return imageSizeModesStr;
	}

	public String[] getImageSizeStr() {
		return imageSizeModesSizeStr;
	}

	public String[] getImageSizeStrComplete() {
		return imageSizeModesStrComplete;
	}

	public int[] getImageSizeResId() {
		return imageSizeModesResId;
	}

    public String getCurrentImageSizeNoDetail() {
		return parseResolutionToString(curImageSizeMode,false,false);
    }

    public String getCurrentImageSize() {
		return parseResolutionToStringSize(curImageSizeMode,false);
    }

    public int getCurrentImageSizeResId() {
		return parseResolutionToResId(curImageSizeMode, false, true);
    }


	//for video
	public boolean supportVideoSize() {
		return supportVideoSize;
	}

    public String[] getVideoSize() {
		return videoSizeModes;
	}

	public String[] getVideoStr() {
		return videoSizeModesStr;
	}

	public String[] getVideoSizeStr() {
		return videoSizeModesSizeStr;
	}

	public int[] getVideoSizeResId() {
		return videoSizeModesResId;
	}

	public String[] getVideoSizeStrComplete() {
		return videoSizeModesStrComplete;
	}

	public String getCurrentVideoSizeNoFps() {
		return parseResolutionToString(curVideoSizeMode,true,false);
	}

	public String getCurrentVideoSize() {
		return parseResolutionToStringSize(curVideoSizeMode,true);
	}
	/**
	 * Returns the raw mode string with no label parsing. It may be null if no mode has been
	 * cached.
	 */
	public String getCurVideoSizeStrComplete() {
		return curVideoSizeMode;
	}

	public int getCurrentVideoSizeResId() {
		return parseResolutionToResId(curVideoSizeMode, true, true);
	}

	/**
	 * isCancelDownload is static, so a cancel set here is seen by every instance.
	 */
	public void setCancelDownload(int isCancel){
		synchronized (KEY){
			isCancelDownload = isCancel;
		}
	}

	public int getCancelDownload(){
		return isCancelDownload ;
	}


	public String[] getVideoTimelapse() {
		return videoTimelapse;
	}

	public String getCurrentVideoTimelapse() {
		return curVideoTimelapse;
	}

	public boolean supportVideoTimelapse(){
		return supportVideoTimelapse;
	}

	public String[] getPhotoTimelapse() {
		return photoTimelapse;
	}

	public String getCurrentPhotoTimelapse() {
		return curPhotoTimelapse;
	}

	public boolean supportPhotoTimelapse(){
		return supportPhotoTimelapse;
	}


	/**
	 * setValue must be a valid index into captureMode, which must already be filled. Otherwise the
	 * array access throws before anything is sent. The local cache is updated before the camera
	 * confirms the change.
	 */
	public ProtocolTask<Object> setCaptureMode(ExtendedActivity act,int setValue,boolean sync) {
		Log.i("JsonProtocol","setCaptureMode: "+setValue);
		aCaptureMode.set(setValue);
		curCaptureMode = captureMode[setValue];
		return setConfigValue(act, act,"capture_mode", captureMode[setValue], sync);
	}

	public int getCaptureModeInt(){
		return aCaptureMode.get();
	}

	public String[] getCaptureMode() {
		return captureMode;
	}

	public String getCurrentCaptureMode() {
		return curCaptureMode;
	}

	public boolean supportCaptureMode(){
		return supportCaptureMode;
	}

    /**
     * One lock shared by all instances. It guards the timer mode and the static cancel flag.
     */
    public final static Object KEY = new Object();


    /**
     * Static, so the connection state is the same for every instance.
     */
    private final static AtomicBoolean connected = new AtomicBoolean();
    public boolean isConnected() {
        return connected.get();
    }

	public String getNoSdStr(){
		return noSdStr;
	}
    public boolean isLiveView(){
    	return isLiveView;
	}

	public Future handleVfStart(final ExtendedActivity act,final ProtocolTask.OnPtpTimedOutListener timeoutListener,final boolean playRtspLive) {
		// 23: task message id of the view finder start
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,timeoutListener, 23, true) {
			@Override
			public void onRun() {
				// go on only while the UI lock is in state 1 or 2
				if(CameraViewerApplication.getInstance().getLockUI() != 1 && CameraViewerApplication.getInstance().getLockUI() != 2) {
					return;
				}
				// The lock is set to 0 before the slow stream calls, so a second start that
				// reaches this task sees state 0 and returns.
				CameraViewerApplication.getInstance().setLockUI(0);
				//start stream encoding
				if(!getAppStatus().equals("record")) {
					setStreamEncode("start", true);

					// The status is read again after encoding starts, so a camera that has moved
					// into recording is reported to the listener.
					String tempSatus=getAppStatus();
					if(tempSatus.equals("record"))
						JsonProtocol.this.eventListener.updateRecordStatus(true,tempSatus);
				}
				// start rtsp live streaming
				if(playRtspLive){
					CameraViewerApplication.getInstance().getRtspProtocol().play(act,timeoutListener);
					// State 3 is set only after RTSP play has been started. Without live play the
					// lock stays at 0.
					CameraViewerApplication.getInstance().setLockUI(3);
				}
				onSucceed(0);
			}
		};
		task.setOnResultListener(act);
		return act.getCameraApplication().submitTask(task);
	}


	public String getSecPosfix() {
		return secPosfix;
	}
	public String getMediaFolder() {
		return mediaFolder;
	}

	public String getEventFolder() {
		return eventFolder;
	}
	public String getLogoPath(){
		return logo;
	}
	/**
	 * The double is boxed on return, so callers that unbox it get 2.0 unless apiVersion has been
	 * changed.
	 */
	public Double getApiVersion(){
		return apiVersion;
	}
}
