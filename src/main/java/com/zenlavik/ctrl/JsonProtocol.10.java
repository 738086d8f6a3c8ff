package com.zenlavik.ctrl;
import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.foundation.ExtendedActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProtocol {

	/**
	 * Static, so it is shared by every instance. It must be connected before any request method
	 * runs.
	 */
	private static Socket ctrlSocket = null;
	/**
	 * Sent as 'token' with every command.
	 */
	private static int TokenID = 0;
	private String[] imageSizeModes;
	private int[] imageSizeModesResId;
	private String[] imageSizeModesStr;
	private String[] imageSizeModesStrComplete;
    private String[] imageSizeModesSizeStr;
	private String[] videoSizeModes;
	private int[] videoSizeModesResId;
	private String[] videoSizeModesStr;
	private String[] videoSizeModesStrComplete;
    private String[] videoSizeModesSizeStr;
	/**
	 * Every request reuses this buffer and the shared socket. Two requests must not run at the
	 * same time, or their replies mix.
	 */
	byte[] getMessageBuf = new byte[1024];
    private String curVideoSizeMode;
    private String curImageSizeMode;
	private boolean supportImageSize;
	private boolean supportVideoSize;
    /**
     * Stays "off" until getAllSetting reads a timelapse entry.
     */
    private String curVideoTimelapse = "off";
    private String curPhotoTimelapse = "off";


    /**
     * -1 means the setting has not been read yet, or the camera's value was not found in the
     * option list.
     */
    private final AtomicInteger aCaptureMode = new AtomicInteger(-1);
    private String curCaptureMode = "precise quality";
    private String[] captureMode;

    private final AtomicInteger aVideoQuality = new AtomicInteger(-1);
    private String[] videoQualityOpt;
    private final AtomicInteger aVideoWDR = new AtomicInteger(-1);
    private String[] videoWDROpt;

	/* video stamp */
	private final AtomicInteger aVideoStamp = new AtomicInteger(-1);
	private String[] videoStampOpt;
	private final AtomicInteger aVideoStampDate = new AtomicInteger(-1);
	private String[] videoStampDateOpt;
	private final AtomicInteger aVideoStampTime = new AtomicInteger(-1);
	private String[] videoStampTimeOpt;
	private final AtomicInteger aVideoStampDriverId = new AtomicInteger(-1);
	private String[] videoStampDriverIdOpt;

	/* photo stamp */
	private final AtomicInteger aPhotoQuality = new AtomicInteger(-1);
	private String[] photoQualityOpt;
	private final AtomicInteger aPhotoStamp = new AtomicInteger(-1);
	private String[] photoStampOpt;
	private final AtomicInteger aPhotoStampDate = new AtomicInteger(-1);
	private String[] photoStampDateOpt;
	private final AtomicInteger aPhotoStampTime = new AtomicInteger(-1);
	private String[] photoStampTimeOpt;
	private final AtomicInteger aPhotoStampDriverId = new AtomicInteger(-1);
	private String[] photoStampDriverIdOpt;

	private final AtomicInteger aMicrophone = new AtomicInteger(-1);
	private String[] microphoneOpt;
	private final AtomicInteger aLanguage = new AtomicInteger(-1);
	private String[] languageOpt;

	private final AtomicInteger aDefaultSetting = new AtomicInteger(-1);

	
	/**
	 * Returns null when the label is absent from the object.
	 */
	private String getJsonString(String content, String label){
		JSONObject jObject = null;
		String value = null;
		
		try {
			jObject = new JSONObject(content);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			value = jObject.getString(label);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.d(this.getClass().getSimpleName(), "getJsonString: value =" + value);
		return value;
	}
	
	/**
	 * Returns one string per array element, in order, and an empty array gives a zero-length
	 * result. Elements that are not strings are converted to their text.
	 */
	private String[] getJsonStringArray(String content){
		JSONArray jArray = null;
		try {
			jArray = new JSONArray(content);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		int n = jArray.length();
		String[] sArray = new String[n];
		for (int i = 0; i < n; ++i) {
			try {
				sArray[i] = jArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sArray;
	}
	
	private String[] getSettingOption(String setting){
		String[] options = null;
		String jsonCmd;
		String camResponse = null;
		
		Log.d(this.getClass().getSimpleName(), "getSettingOption");

		try {
			// The setting name is pasted into the command unescaped, so it must not contain a
			// single quote.
			jsonCmd = "{ 'msg_id': 9, 'token': " + TokenID
					+ ", 'param': '" + setting + "' }";
			
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			toServer.println(jsonCmd);
			toServer.flush();
			Log.d(this.getClass().getSimpleName(), "getSettingOption: " + jsonCmd);
            InputStream fromServer = ctrlSocket.getInputStream();
            int nbytesRead;
            nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
            if(nbytesRead > 0)
            	camResponse = new String(getMessageBuf, 0, nbytesRead);
            
            // The same msg_id that was sent is passed to getCamReturn. Only a result of 0 goes on
            // to parse; otherwise, or after an IOException, options stays null.
            if(getCamReturn(camResponse, 9) == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				String content = null;
				try {
					// On Android, getString returns a non-string value as its JSON text. The
					// options array therefore comes back as text and is parsed again by
					// getJsonStringArray.
					content = jObject.getString("options");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            	options = getJsonStringArray(content);
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return options; 
	}
	
	/**
	 * msg_id 1 reads the current value of one setting from "param". Returns null unless the camera
	 * reports 0.
	 */
	private String getSettingValue(String setting){
		String param = null;
		String camResponse = null;
		String command;

		Log.d(this.getClass().getSimpleName(), "getSettingValue");

		try {
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			command = "{ 'msg_id': 1, 'token': " + TokenID
					+ ", 'type': '" + setting + "' }";
			toServer.println(command);
			toServer.flush();
			Log.i("JsonProtocol", "getSettingValue: " + command);
            InputStream fromServer = ctrlSocket.getInputStream();
            int nbytesRead;
            nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
            if(nbytesRead > 0)
            	camResponse = new String(getMessageBuf, 0, nbytesRead);
            
            if(getCamReturn(camResponse, 1) == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return param; 
	}
	
	public ProtocolTask<Object> updateVideoResolution(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, 8, false)
		{
			@Override
			public void onRun()
			{
				// Fills four parallel arrays, all indexed like videoSizeModes. supportVideoSize is
				// only ever set to true here, so with zero options it keeps its earlier value.
				videoSizeModes = getSettingOption("video_resolution");
				int count = videoSizeModes.length;
				videoSizeModesStr = new String[count];
                videoSizeModesSizeStr = new String[count];
				videoSizeModesStrComplete = new String[count];
				videoSizeModesResId = new int[count];
				if(count > 0)
					supportVideoSize = true;
				for(int i=0; i<count; i++){
					videoSizeModesStr[i] = parseResolutionToString(videoSizeModes[i], true,false);
                    videoSizeModesSizeStr[i] = parseResolutionToStringSize(videoSizeModes[i], true);
					videoSizeModesStrComplete[i] = videoSizeModes[i];
					videoSizeModesResId[i] = parseResolutionToResId(videoSizeModes[i], true, true);
				}
				onSucceed(40961);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}
	
	public ProtocolTask<Object> updatePhotoSize(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, 8, false)
		{
			@Override
			public void onRun()
			{
				// Fills four parallel arrays, all indexed like imageSizeModes. supportImageSize is
				// only ever set to true, so with zero options it keeps its earlier value.
				imageSizeModes = getSettingOption("photo_size");
				int count = imageSizeModes.length;
				imageSizeModesStr = new String[count];
                imageSizeModesSizeStr = new String[count];
				imageSizeModesStrComplete = new String[count];
				imageSizeModesResId = new int[count];
				if(count > 0)
					supportImageSize = true;
				for(int i=0; i<count; i++){
					imageSizeModesStr[i] = parseResolutionToString(imageSizeModes[i], false, false);
                    imageSizeModesSizeStr[i] = parseResolutionToStringSize(imageSizeModes[i], false);
					imageSizeModesStrComplete[i] = imageSizeModes[i];
					imageSizeModesResId[i] = parseResolutionToResId(imageSizeModes[i], false, true);
				}
				onSucceed(40961);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}

	public ProtocolTask<Object> updateConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener onPtpTimedOutListener)
	{
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                onPtpTimedOutListener, 8, false)
		{
			@Override
			public void onRun()
			{
				getAllSetting();
				onSucceed(40961);
			}
		};
		task.setOnResultListener(act);
		CameraViewerApplication.getInstance().submitTask(task);
		return task;
	}


	/**
	 * msg_id 3 fetches every setting in one reply, and "param" holds an array of one-setting
	 * entries. Returns the getCamReturn result.
	 */
	private int getAllSetting(){
		int result = 0;
		Log.e(this.getClass().getSimpleName(), ">>> getAllSetting-->" + Thread.currentThread().getName());
		String param = null;
		String camResponse = null;
		String command;

		Log.d(this.getClass().getSimpleName(), "getAllSetting");

		try {
			PrintWriter toServer = new PrintWriter(
					ctrlSocket.getOutputStream());
			command = "{ 'msg_id': 3, 'token': " + TokenID + " }";
			toServer.println(command);
			toServer.flush();
            InputStream fromServer = ctrlSocket.getInputStream();
            int nbytesRead;
            // The whole reply must arrive in this single read and fit in the 1024-byte buffer. A
            // longer or split reply is cut short and fails to parse below.
            nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
            if(nbytesRead > 0)
            	camResponse = new String(getMessageBuf, 0, nbytesRead);


            result = getCamReturn(camResponse, 3);
            if(result == 0){
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONArray jArray = null;
				try {
					jArray = new JSONArray(param);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				int n = jArray.length();

				for (int i = 0; i < n; ++i) {
					try {
						// Each entry is the JSON text of an object that holds one setting under
						// its own name. The branch is chosen with contains() on that whole text,
						// so the first test whose name occurs anywhere in it wins.
						String setMenu = jArray.getString(i);
						if(setMenu.contains("video_resolution")) {
							curVideoSizeMode = getJsonString(setMenu, "video_resolution");
							// Sends a second request (msg_id 9) on the same socket in the middle
							// of this loop. This works only because the msg_id 3 reply has already
							// been read into a String.
							videoSizeModes = getSettingOption("video_resolution");
							int count = videoSizeModes.length;
							videoSizeModesStr = new String[count];
							videoSizeModesSizeStr = new String[count];
							videoSizeModesStrComplete = new String[count];
							videoSizeModesResId = new int[count];
							if (count > 0)
								supportVideoSize = true;
							for (int j = 0; j < count; j++) {
								videoSizeModesStr[j] = parseResolutionToString(videoSizeModes[j], true, false);
								videoSizeModesSizeStr[j] = parseResolutionToStringSize(videoSizeModes[j], true);
								videoSizeModesStrComplete[j] = videoSizeModes[j];
								videoSizeModesResId[j] = parseResolutionToResId(videoSizeModes[j], true, true);
							}
						}
						else if (setMenu.contains("photo_size")){
							// Only the current value is taken here. The photo size option arrays
							// are filled by updatePhotoSize, not by this pass.
							curImageSizeMode = getJsonString(setMenu, "photo_size");
						}
						else if(setMenu.contains("video_stamp_date")) {
							String sVideoStampDate = getJsonString(setMenu, "video_stamp_date");
							int idx = getOptionIdx(videoStampDateOpt, sVideoStampDate);
							aVideoStampDate.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DATE: " + sVideoStampDate);
						}
						else if(setMenu.contains("video_stamp_time")) {
							String sVideoStampTime = getJsonString(setMenu, "video_stamp_time");
							int idx = getOptionIdx(videoStampTimeOpt, sVideoStampTime);
							aVideoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_TIME: " + sVideoStampTime);
						}
						else if(setMenu.contains("video_stamp_driverID")) {
							String sVideoStampDriverId = getJsonString(setMenu, "video_stamp_driverID");
							int idx = getOptionIdx(videoStampDriverIdOpt, sVideoStampDriverId);
							aVideoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DRIVERID: " + sVideoStampDriverId);
						}
						else if(setMenu.contains("video_stamp")) {
							String sVideoStamp = getJsonString(setMenu, "video_stamp");
							int idx = getOptionIdx(videoStampOpt, sVideoStamp);
							aVideoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP: " + sVideoStamp);
						}
						else if(setMenu.contains("video_quality")) {
							String sVideoQuality = getJsonString(setMenu, "video_quality");
							int idx = getOptionIdx(videoQualityOpt, sVideoQuality);
							aVideoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_QUALITY: " + sVideoQuality);
						}

						else if(setMenu.contains("video_WDR")) {
							String sVideoWDR = getJsonString(setMenu, "video_WDR");
							int idx = getOptionIdx(videoWDROpt, sVideoWDR);
							aVideoWDR.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_WDR: " + sVideoWDR);
						}
						else if(setMenu.contains("photo_quality")) {
							String sPhotoQuality = getJsonString(setMenu, "photo_quality");
							int idx = getOptionIdx(photoQualityOpt, sPhotoQuality);
							aPhotoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_QUALITY: " + sPhotoQuality);
						}
						else if(setMenu.contains("photo_stamp_date")) {
							String sPhotoStampDate = getJsonString(setMenu, "photo_stamp_date");
							int idx = getOptionIdx(photoStampDateOpt, sPhotoStampDate);
							aPhotoStampDate.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampDate);
						}
						else if(setMenu.contains("photo_stamp_time")) {
							String sPhotoStampTime = getJsonString(setMenu, "photo_stamp_time");
							int idx = getOptionIdx(photoStampTimeOpt, sPhotoStampTime);
							aPhotoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampTime);
						}
						else if(setMenu.contains("photo_stamp_driverID")) {
							String sPhotoStampDriverId = getJsonString(setMenu, "photo_stamp_driverID");
							int idx = getOptionIdx(photoStampDriverIdOpt, sPhotoStampDriverId);
							aPhotoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DRIVERID: " + sPhotoStampDriverId);
						}
						else if(setMenu.contains("photo_stamp")) {
							String sPhotoStamp = getJsonString(setMenu, "photo_stamp");
							int idx = getOptionIdx(photoStampOpt, sPhotoStamp);
							aPhotoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP: " + sPhotoStamp);
						}
						else if(setMenu.contains("timelapse_video")){
							curVideoTimelapse = getJsonString(setMenu, "timelapse_video");
						}
						else if(setMenu.contains("timelapse_photo")){
							curPhotoTimelapse = getJsonString(setMenu, "timelapse_photo");
						}
						else if(setMenu.contains("capture_mode")){
							curCaptureMode = getJsonString(setMenu, "capture_mode");
							// curCaptureMode keeps the raw text even when idx comes back as -1.
							int idx = getOptionIdx(captureMode, curCaptureMode);
							aCaptureMode.set(idx);
						}
						else if(setMenu.contains("microphone")) {
							String sMicrophone = getJsonString(setMenu, "microphone");
							int idx = getOptionIdx(microphoneOpt, sMicrophone);
							aMicrophone.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_MICROPHONE: " + sMicrophone);
						}
						else if(setMenu.contains("language")) {
							String sLanguage = getJsonString(setMenu, "language");
							int idx = getOptionIdx(languageOpt, sLanguage);
							aLanguage.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_LANGUAGE: " + sLanguage);
						}
						else if(setMenu.contains("default_setting")) {
							// The entry's value is never read; its presence alone sets the flag to
							// 1.
							aDefaultSetting.set(1);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_DEFAULT_SETTING");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

		return result;
	}

	/**
	 * Returns the index of the first exact match, so duplicates resolve to the earliest one, and
	 * -1 when nothing matches. Both options and setting must be non-null.
	 */
	private int getOptionIdx(String[] options, String setting){
		Log.d(this.getClass().getSimpleName(), "getOptionIdx");
		int idx = -1;

		int n = options.length;
		for( int i = 0; i < n; i++){
			if(options[i].contentEquals(setting)){
				idx = i;
				break;
			}
		}

		return idx;
	}
}
