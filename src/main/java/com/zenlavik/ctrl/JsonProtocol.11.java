package com.zenlavik.ctrl;

import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.config.Config;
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
	 * Static, so the token and the control socket are shared by every instance.
	 */
	private static int TokenID = 0;

	private static Socket ctrlSocket = null;
	byte getMessageBuf[] = new byte[1024];

	private boolean supportImageSize;
	private boolean supportVideoSize;
	private int[] videoSizeModesResId;
	private int[] imageSizeModesResId;
	private String[] videoSizeModesSizeStr;
	private String[] imageSizeModesSizeStr;
	private String[] videoSizeModesStrComplete;
	private String[] imageSizeModesStrComplete;
	private String[] videoSizeModesStr;
	private String[] imageSizeModesStr;

	private String[] videoSizeModes;
	private String[] imageSizeModes;

	private boolean supportVideoTimelapse = false;
	/**
	 * These defaults remain when the camera's menu does not list the matching setting.
	 */
	private String curVideoTimelapse = "off";
	private boolean supportPhotoTimelapse = false;
	private String curPhotoTimelapse = "off";
	private boolean supportCaptureMode = false;
	private String curCaptureMode = "precise quality";
	private String curImageSizeMode;
	private String curVideoSizeMode;

	private String[] photoQualityOpt;
	private String[] videoWDROpt;
	private String[] videoStampOpt;
	private String[] videoStampTimeOpt;
	private String[] videoStampDateOpt;
	private String[] videoStampDriverIdOpt;
	private String[] videoQualityOpt;
	private String[] photoTimelapse;
	private String[] videoTimelapse;
	private String[] captureMode;
	private String[] photoStampOpt;
	private String[] photoStampDateOpt;
	private String[] photoStampTimeOpt;
	private String[] photoStampDriverIdOpt;
	private String[] microphoneOpt;
	private String[] languageOpt;

	/**
	 * -1 means no index has been stored for that setting. createConfigMenu sets each one from the
	 * position of the camera's current value in its option list.
	 */
	private final AtomicInteger aCaptureMode = new AtomicInteger(-1);
	private final AtomicInteger aVideoQuality = new AtomicInteger(-1);
	private final AtomicInteger aVideoWDR = new AtomicInteger(-1);
	private final AtomicInteger aVideoStamp = new AtomicInteger(-1);
	private final AtomicInteger aVideoStampDate = new AtomicInteger(-1);
	private final AtomicInteger aVideoStampTime = new AtomicInteger(-1);
	private final AtomicInteger aVideoStampDriverId = new AtomicInteger(-1);
	private final AtomicInteger aPhotoQuality = new AtomicInteger(-1);
	private final AtomicInteger aPhotoStamp = new AtomicInteger(-1);
	private final AtomicInteger aPhotoStampDate = new AtomicInteger(-1);
	private final AtomicInteger aPhotoStampTime = new AtomicInteger(-1);
	private final AtomicInteger aPhotoStampDriverId = new AtomicInteger(-1);
	private final AtomicInteger aMicrophone = new AtomicInteger(-1);
	private final AtomicInteger aLanguage = new AtomicInteger(-1);
	private final AtomicInteger aDownloadSize = new AtomicInteger(-1);
	private final AtomicInteger aPlayBack = new AtomicInteger(-1);
	private final AtomicInteger aFileSort = new AtomicInteger(-1);
	private final AtomicInteger aWifiConfig = new AtomicInteger(-1);
	private final AtomicInteger aDefaultSetting = new AtomicInteger(-1);

	private String timerOffStr;
	private String totalSpaceSize = "0";
	private String freeSpaceSize = "0";
	private String sMaxZoom = "0";
	private final AtomicInteger zoom = new AtomicInteger();

	private int createConfigMenu() {

		int result = 0;
		Log.e(getClass().getSimpleName(),">>> getSettingMenu-->"+ Thread.currentThread().getName());
		String camResponse = null;

		Log.d(getClass().getSimpleName(),"getSettingMenu");
		try {
			// Not closed, because closing the writer would close the socket's stream and with it
			// the shared control socket.
			PrintWriter toServer = new PrintWriter(ctrlSocket.getOutputStream());

			// msg_id 3 requests the setting menu
			toServer.println("{ 'msg_id': 3, 'token': " + TokenID + " }");
			toServer.flush();

			InputStream fromServer = ctrlSocket.getInputStream();
			// The response is whatever arrives in this single read call, at most 1024 bytes. The
			// buffer is shared and overwritten on each call.
			int nbytesRead = fromServer.read(getMessageBuf, 0, getMessageBuf.length);
			if (nbytesRead > 0) {
				camResponse = new String(getMessageBuf, 0, nbytesRead);
			}
			// camResponse stays null when the read returned no bytes. Only a code of 0 leads to
			// parsing the menu.
			result = getCamReturn(camResponse, 3);
			if (result == 0) {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(camResponse);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				String param = null;
				try {
					param = jObject.getString("param");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				JSONArray jArray = null;
				try {
					jArray = new JSONArray(param);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				{
					// File sort is always queried, while playback, download size and Wi-Fi
					// settings depend on their Config switches.
					getFileSort();
					Log.i("JsonProtocol", "createConfigMenu: FILE_SORT: " + aFileSort);
				}

				if (Config.PLAYBACK_SUPPORT) {
					getPlayBack();
					Log.i("JsonProtocol", "createConfigMenu: PLAYBACK: " + aPlayBack);
				}
				if (Config.DOWNLOAD_SIZE) {
					getDownloadSize();
					Log.i("JsonProtocol", "createConfigMenu: DOWNLOAD_SIZE: " + aDownloadSize);
				}
				if (Config.WIFI_CONFIG_SUPPORT) {
					getWifiSettings();
					Log.i("JsonProtocol", "createConfigMenu: WIFI_CONFIG: " + aWifiConfig);
				}

				// These side queries run only after the menu request succeeded, and before the
				// menu entries are walked.
				totalSpaceSize = getTotalSpace();
				freeSpaceSize = getFreeSpace();
				CameraViewerApplication.getInstance().battery.set(getBatteryLevel());
				sMaxZoom = getDigitalZoomInfo("max");
				// The current zoom must be an integer string, because parseInt is applied
				// directly.
				zoom.set(Integer.parseInt(getDigitalZoomInfo("current")));

				int n = jArray.length();
				for (int i = 0; i < n; i++) {

					String setMenu = null;
					try {
						setMenu = jArray.getString(i);
						// Each entry is matched by substring on its whole text, so the first
						// branch whose key appears anywhere in the entry wins. Branch order
						// decides which key an entry is treated as.
						if (setMenu.contains("video_resolution")) {
							videoSizeModes = getSettingOption("video_resolution");
							final int count = videoSizeModes.length;
							videoSizeModesStr = new String[count];
							videoSizeModesSizeStr = new String[count];
							videoSizeModesStrComplete = new String[count];
							videoSizeModesResId = new int[count];
							// The support flags are only ever raised here, never cleared. An empty
							// option list leaves the previous value in place.
							if (count > 0) {
								supportVideoSize = true;
							}
							curVideoSizeMode = getJsonString(setMenu, "video_resolution");
							for (int j = 0; j < count; j++) {
								videoSizeModesStr[j] = parseResolutionToString(videoSizeModes[j], true, false);
								videoSizeModesSizeStr[j] = parseResolutionToStringSize(videoSizeModes[j], true);
								// Keeps the camera's raw option text alongside the display forms,
								// with the same index as videoSizeModes.
								videoSizeModesStrComplete[j] = videoSizeModes[j];
								videoSizeModesResId[j] = parseResolutionToResId(videoSizeModes[j], true, true);
							}
						} else if (setMenu.contains("photo_size")) {
							imageSizeModes = getSettingOption("photo_size");
							final int count = imageSizeModes.length;
							imageSizeModesStr = new String[count];
							imageSizeModesSizeStr = new String[count];
							imageSizeModesStrComplete = new String[count];
							imageSizeModesResId = new int[count];
							if (count > 0) {
								supportImageSize = true;
							}
							curImageSizeMode = getJsonString(setMenu, "photo_size");
							for (int j = 0; j < count; j++) {
								imageSizeModesStr[j] = parseResolutionToString(imageSizeModes[j], false, false);
								imageSizeModesSizeStr[j] = parseResolutionToStringSize(imageSizeModes[j], false);
								// Keeps the camera's raw option text, with the same index as
								// imageSizeModes.
								imageSizeModesStrComplete[j] = imageSizeModes[j];
								imageSizeModesResId[j] = parseResolutionToResId(imageSizeModes[j], false, true);

							}
						} else if (setMenu.contains("video_stamp_date")) {

							videoStampDateOpt = getSettingOption("video_stamp_date");
							String sVideoStampDate = getJsonString(setMenu, "video_stamp_date");
							int idx = getOptionIdx(videoStampDateOpt,sVideoStampDate);
							aVideoStampDate.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DATE: " + sVideoStampDate);

						}
						else if (setMenu.contains("video_stamp_time")) {

							videoStampTimeOpt = getSettingOption("video_stamp_time");
							String sVideoStampTime = getJsonString(setMenu, "video_stamp_time");
							int idx = getOptionIdx(videoStampTimeOpt,sVideoStampTime);
							aVideoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_TIME: " + sVideoStampTime);
						}
						else if (setMenu.contains("video_stamp_driverID")) {

							videoStampDriverIdOpt = getSettingOption("video_stamp_driverID");
							String sVideoStampDriverId = getJsonString(setMenu, "video_stamp_driverID");
							int idx = getOptionIdx(videoStampDriverIdOpt,sVideoStampDriverId);
							aVideoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP_DRIVERID: " + sVideoStampDriverId);
						}
						else if (setMenu.contains("video_stamp")) {

							videoStampOpt = getSettingOption("video_stamp");
							String sVideoStamp = getJsonString(setMenu, "video_stamp");
							int idx = getOptionIdx(videoStampOpt,sVideoStamp);
							aVideoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_STAMP: " + sVideoStamp);
						}
						else if (setMenu.contains("video_quality")) {

							videoQualityOpt = getSettingOption("video_quality");
							String sVideoQuality = getJsonString(setMenu, "video_quality");
							int idx = getOptionIdx(videoQualityOpt,sVideoQuality);
							aVideoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_QUALITY: " + sVideoQuality);
						}
						else if (setMenu.contains("video_WDR")) {
							videoWDROpt = getSettingOption("video_WDR");
							String sVideoWDR = getJsonString(setMenu, "video_WDR");
							int idx = getOptionIdx(videoWDROpt,sVideoWDR);
							aVideoWDR.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_VIDEO_WDR: " + sVideoWDR);
						}
						else if (setMenu.contains("photo_quality")) {
							photoQualityOpt = getSettingOption("photo_quality");
							String sPhotoQuality = getJsonString(setMenu, "photo_quality");
							int idx = getOptionIdx(photoQualityOpt,sPhotoQuality);
							aPhotoQuality.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_QUALITY: " + sPhotoQuality);
						}
						else if (setMenu.contains("photo_stamp_date")) {

							photoStampDateOpt = getSettingOption("photo_stamp_date");
							String sPhotoStampDate = getJsonString(setMenu, "photo_stamp_date");
							int idx = getOptionIdx(photoStampDateOpt,sPhotoStampDate);
							aPhotoStampDate.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DATE: " + sPhotoStampDate);

						}
						else if (setMenu.contains("photo_stamp_time")) {

							photoStampTimeOpt = getSettingOption("photo_stamp_time");
							String sPhotoStampTime = getJsonString(setMenu, "photo_stamp_time");
							int idx = getOptionIdx(photoStampTimeOpt,sPhotoStampTime);
							aPhotoStampTime.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_TIME: " + sPhotoStampTime);
						}
						else if (setMenu.contains("photo_stamp_driverID")) {

							photoStampDriverIdOpt = getSettingOption("photo_stamp_driverID");
							String sPhotoStampDriverId = getJsonString(setMenu, "photo_stamp_driverID");
							int idx = getOptionIdx(photoStampDriverIdOpt,sPhotoStampDriverId);
							aPhotoStampDriverId.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP_DRIVERID: " + sPhotoStampDriverId);
						}
						else if (setMenu.contains("photo_stamp")) {

							photoStampOpt = getSettingOption("photo_stamp");
							String sPhotoStamp = getJsonString(setMenu, "photo_stamp");
							int idx = getOptionIdx(photoStampOpt,sPhotoStamp);
							aPhotoStamp.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_PHOTO_STAMP: " + sPhotoStamp);
						}
						else if (setMenu.contains("timelapse_video")) {
							// Timelapse settings store only the current string, with no option
							// index.
							videoTimelapse = getSettingOption("timelapse_video");
							if (videoTimelapse.length > 0)
								supportVideoTimelapse = true;
							curVideoTimelapse = getJsonString(setMenu, "timelapse_video");

						} else if (setMenu.contains("timelapse_photo")) {
							photoTimelapse = getSettingOption("timelapse_photo");
							if (photoTimelapse.length > 0)
								supportPhotoTimelapse = true;
							curPhotoTimelapse = getJsonString(setMenu, "timelapse_photo");

						}
						else if (setMenu.contains("capture_mode")) {

							captureMode = getSettingOption("capture_mode");
							if (captureMode.length > 0)
								supportCaptureMode = true;
							curCaptureMode = getJsonString(setMenu, "capture_mode");
							int idx = getOptionIdx(captureMode,curCaptureMode);
							aCaptureMode.set(idx);

						}
						else if (setMenu.contains("microphone")) {

							microphoneOpt = getSettingOption("microphone");
							String sMicrophone = getJsonString(setMenu, "microphone");
							int idx = getOptionIdx(microphoneOpt,sMicrophone);
							aMicrophone.set(idx);

							Log.i("JsonProtocol", "createConfigMenu: CONFIG_MICROPHONE: " + sMicrophone);

						}
						else if (setMenu.contains("language")) {
							languageOpt = getSettingOption("language");
							String sLanguage = getJsonString(setMenu, "language");
							int idx = getOptionIdx(languageOpt,sLanguage);
							aLanguage.set(idx);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_LANGUAGE: " + sLanguage);
						}
						else if (setMenu.contains("default_setting")) {
							// Only records that the camera offers a reset entry. No option list is
							// fetched.
							aDefaultSetting.set(1);
							Log.i("JsonProtocol", "createConfigMenu: CONFIG_DEFAULT_SETTING");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Returns the code from getCamReturn, where 0 means the menu was accepted.
				return result;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Strips trailing zeros after the decimal point (and the point itself when nothing remains)
	private String parseTimer(String value) {
		try {
			StringBuilder sb = new StringBuilder();
			boolean zeroPart = true;
			boolean findZero = false;

			// Walks from the end, dropping zeros until a non-zero character or the decimal point.
			// The point itself is dropped only when everything after it was zero. Examples:
			// "1.50s" gives "1.5s", "2.0s" gives "2s", and "0.0s" gives "0s", which then maps to
			// timerOffStr.
			for (int i = value.length() - 1; i >= 0; i--) {
				String str = value.substring(i, i + 1);
				if (str.equals("0")) {
					if (zeroPart)
						findZero = true;
					else
						sb.append(str);
				} else if (str.equals(".") && zeroPart) {
					zeroPart = false;
					findZero = false;
				} else {
					if (findZero) {
						zeroPart = false;
						findZero = false;
					}
					sb.append(str);
				}
			}

			String str = sb.reverse().toString();
			if (str.equals("0s")) {
				str = timerOffStr;
			}
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private int parseResolutionToResId(String imageSize, boolean isVideo, boolean isBar){

		int resID = R.drawable.resolution_bg;
		if (imageSize == null)
			return resID;
		// Callers here always pass isBar true, so every entry gets the generic background and the
		// per-resolution lookup below is skipped.
		if (isBar ){
			return resID;
		}
		if (!isVideo) {
			// Photo sizes are matched by exact string. The listed 1920-wide sizes map to the same
			// background as unknown sizes.
			if (imageSize.equals("16M (4608x3456 4:3)")){
				resID = R.drawable.resolution_m16;
			}else if (imageSize.equals("3.8M (2304x1536 3:2)")){
				resID = R.drawable.resolution_m38;
			}else if (imageSize.equals("3M (2048x1536 4:3)")){
				resID = R.drawable.resolution_m3;
			}else if (imageSize.equals("2.8M (2304x1296 16:9)")){
				resID = R.drawable.resolution_m28;
			}else if (imageSize.equals("0.3M (640x480 4:3)")){
				resID = R.drawable.resolution_m03;
			}else if (imageSize.equals("2.8M (1920x1440 4:3)")){
				resID = R.drawable.resolution_bg;
			}else if (imageSize.equals("2.5M (1920x1280 3:2)")){
				resID = R.drawable.resolution_bg;
			}else if (imageSize.equals("2.1M (1920x1080 16:9)")){
				resID = R.drawable.resolution_bg;
			}else{
				resID = R.drawable.resolution_bg;
			}
		}
		if (isVideo) {
			if (imageSize.equals("2304x1296 30P 16:9")){
				resID = R.drawable.resolution_2304_30p;
			}else if (imageSize.equals("432x240 120P 16:9")){
				resID = R.drawable.resolution_432_120p;
			}else if (imageSize.contains("1280x720")){
				if (imageSize.contains("30P")){
					resID = R.drawable.resolution_1280_30p;
				}else if (imageSize.contains("60P")){
					resID = R.drawable.resolution_1280_60p;
				}else if (imageSize.contains("120P")){
					resID = R.drawable.resolution_1280_120p;
				}else {
					resID = R.drawable.resolution_1280_60p;
				}

			}
			else if (imageSize.contains("1920x1080")){
				// Any 1920x1080 mode without a recognised frame rate falls back to the 30P icon.
				if (imageSize.contains("30P")){
					resID = R.drawable.resolution_1920_30p;
				}else if (imageSize.contains("40P")){
					resID = R.drawable.resolution_1920_40p;
				}else if (imageSize.contains("45P")){
					resID = R.drawable.resolution_1920_45p;
				}else if (imageSize.contains("60P")){
					resID = R.drawable.resolution_1920_60p;
				}else {
					resID = R.drawable.resolution_1920_30p;
				}
			}else{
				resID = R.drawable.resolution_bg;
			}
		}
		return resID;
	}
}
