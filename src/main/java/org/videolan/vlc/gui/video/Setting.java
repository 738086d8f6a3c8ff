/*
 * Backs one row of the camera settings list, where the int type picks the camera or app setting
 * the row stands for. getTitle gives the row's label from string resources, and getSub gives its
 * current value text, mostly read from the shared JsonProtocol. A click usually opens a dark
 * single-choice dialog that lists JsonProtocol's option strings with the current index checked;
 * some rows open an activity dialog or info view instead, and the read-only rows do nothing. A
 * chosen index then goes one of three ways: it is sent to the camera with this object as result
 * listener, it is staged on the player after the RTSP stream stops (or sent without a listener
 * when not in live view), or it is stored locally and followed by updateSettings. Results reaching
 * onSucceeded or onFailed close the progress dialog on offlineActivity and then either refresh the
 * list or report the failure.
 */
package org.videolan.vlc.gui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import com.zenlavik.cameraviewer.CameraApplication;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.cameraviewer.R;
import com.zenlavik.config.Config;
import com.zenlavik.ctrl.JsonProtocol;
import com.zenlavik.ctrl.OnResultListener;
import com.zenlavik.ctrl.RtspProtocol;
import com.zenlavik.foundation.ExtendedActivity;

import java.io.File;

/**
 * Each instance stays bound to one type and one activity for its whole life. The two activity
 * fields are not final, but within this class they are assigned only in the constructors, so a row
 * never changes its host after creation.
 */
public class Setting implements View.OnClickListener, OnResultListener<Object> {
	/**
	 * Row type ids given to the constructors and switched on by getTitle, getSub and onClick, and
	 * compared in onSucceeded. They are only compared and never used as indexes, so each value
	 * just has to stay distinct. The three switches do not cover the same set of types; a type
	 * missing from a switch reaches that switch's default and throws there.
	 */
	public final static int POWER                     = 1;
	public final static int FORMAT                    = 2;
	public final static int AWB                       = 3;
	
	/**
	 * Timelapse and burst rows. In onClick each opens a list, and the chosen position is sent to
	 * the camera with this row as the result listener.
	 */
	public final static int CAPTURE_TL_INTERVAL       = 4;
	public final static int CAPTURE_TL_DURATION       = 5;
	public final static int BURST                     = 6;
	public final static int BURST_INTERVAL            = 7;
	public final static int VIDEO_TL_INTERVAL         = 8;
	public final static int VIDEO_TL_DURATION         = 9;

	/**
	 * Date stamp goes to the camera with a listener. The version and product rows only display the
	 * text given to the constructor. STORAGE_SPACE only displays text from getSpaceInfo.
	 */
	public final static int DATE_STAMP                = 10;
	public final static int APP_VERSION               = 11;
	public final static int PRODUCT_NAME              = 12;
	public final static int FW_VERSION                = 13;
	public final static int VIDEO_SIZE                = 14;
	public final static int VIDEO_WDR                 = 15;
	public final static int VIDEO_STAMP               = 16;
	public final static int VIDEO_QUALITY             = 17;
	public final static int IMAGE_SIZE                = 18;
	public final static int PHOTO_QUALITY             = 19;
	public final static int PHOTO_STAMP               = 20;
	public final static int FILE_SORT                 = 21;
	public final static int ABOUT                     = 22;
	public final static int WIFI_CONFIG               = 23;
	public final static int VIDEO_TIMELAPSE           = 24;
	public final static int PHOTO_TIMELAPSE           = 25;
	public final static int CAPTURE_MODE              = 26;
	public final static int STORAGE_SPACE             = 27;
	public final static int PLAYBACK                  = 28;
	public final static int MICROPHONE                = 29;
	public final static int LANGUAGE                  = 30;
	public final static int DEFAULT_SETTING           = 31;
	public final static int DOWNLOAD_SIZE             = 32;
	
	/**
	 * Stamp-field rows for date, time and the DRIVERID field, kept separately for video and photo.
	 * All six use the live-view staging path in onClick.
	 */
	public final static int VIDEO_STAMP_DATE          = 33;
	public final static int VIDEO_STAMP_TIME          = 34;
	public final static int VIDEO_STAMP_DRIVERID      = 35;
	public final static int PHOTO_STAMP_DATE          = 36;
	public final static int PHOTO_STAMP_TIME          = 37;
	public final static int PHOTO_STAMP_DRIVERID      = 38;
	
	/**
	 * Fetched once per instance from the application singleton when the row is built. Every getter
	 * and setter below goes through this one object, so the lists and checked indexes reflect
	 * whatever state it holds at the moment of the click.
	 */
	private final JsonProtocol json = CameraApplication.getInstance().getJsonProtocol();
	/**
	 * Comes from a different application singleton than json. Within this class it is used only to
	 * stop the stream in the live-view branches before a choice is staged on the player.
	 */
	private final RtspProtocol rtsp = CameraViewerApplication.getInstance().getRtspProtocol();
	
	/**
	 * offlineActivity is the activity the row was built with (a VideoPlayerActivity is one too);
	 * playerActivity is set only for rows built by the live-view player.
	 */
	private VideoPlayerActivity playerActivity = null;
	/**
	 * Receives the progress dialog, dismissDialog, updateSettings and icon calls for every row
	 * that attaches this object as listener. Because of that it must be non-null for those rows,
	 * even when the row was built for the player.
	 */
	private VideoOfflineActivity offlineActivity = null;
	/**
	 * Used only by getTitle to turn the chosen string id into text, so the label follows this
	 * Resources object's configuration.
	 */
	private final Resources res;
	/**
	 * Fixed at construction and drives every switch. onSucceeded compares against this field, not
	 * against the callback's own type argument.
	 */
	private final int type;
	/**
	 * Returned by getSub only for APP_VERSION, PRODUCT_NAME and FW_VERSION and ignored for every
	 * other type. It is null when the row was built with a three-argument constructor.
	 */
	private final String sub;
	
	/**
	 * Player row with no fixed subtitle; it delegates with a null sub.
	 */
	public Setting(final VideoPlayerActivity playerActivity, final Resources res, final int type){
		this(playerActivity, res, type, null);
	}
	
	/**
	 * Both references point to the same object, so code that prefers playerActivity and code that
	 * always uses offlineActivity reach the same activity for a player row.
	 */
	public Setting(final VideoPlayerActivity playerActivity, final Resources res, final int type, final String sub){
		this.offlineActivity = this.playerActivity = playerActivity;
		this.res = res;
		this.type = type;
		this.sub = sub;
	}
	
	/**
	 * Offline row with no fixed subtitle; it delegates with a null sub.
	 */
	public Setting(final VideoOfflineActivity offlineActivity, final Resources res, final int type){
		this(offlineActivity, res, type, null);
	}
	
	/**
	 * Overload choice follows the argument's static type. A player passed through a
	 * VideoOfflineActivity reference lands here, and the instanceof test still fills
	 * playerActivity, so it behaves like the player constructor.
	 */
	public Setting(final VideoOfflineActivity offlineActivity, final Resources res, final int type, final String sub){
		this.offlineActivity = offlineActivity;
		if (offlineActivity instanceof VideoPlayerActivity)
			this.playerActivity = (VideoPlayerActivity) offlineActivity;
		this.res = res;
		this.type = type;
		this.sub = sub;
	}
	
	/**
	 * Lets the owner find out which setting this row represents, for example to locate a row by
	 * type.
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * Maps the type to a string resource id, then resolves it through res. The result depends only
	 * on type and res, not on the activity or on camera state.
	 */
	public String getTitle(){
		int strId;
		switch(type){
		case POWER:              strId = R.string.setting_power_supply;           break;
		case FORMAT:             strId = R.string.setting_format;                 break;
		case AWB:                strId = R.string.setting_awb;                    break;
		case CAPTURE_TL_INTERVAL:strId = R.string.setting_cap_timescape_interval; break;
		case CAPTURE_TL_DURATION:strId = R.string.setting_cap_timescape_duration; break;
		case BURST:              strId = R.string.setting_burst;                  break;
		case BURST_INTERVAL:     strId = R.string.setting_burst_interval;         break;
		case VIDEO_TL_INTERVAL:  strId = R.string.setting_vid_timescape_interval; break;
		case VIDEO_TL_DURATION:  strId = R.string.setting_vid_timescape_duration; break;
		case VIDEO_TIMELAPSE:    strId = R.string.video_timelapse;                break;
		case DATE_STAMP:         strId = R.string.setting_datestamp;              break;
		case APP_VERSION:        strId = R.string.setting_app_version;            break;
		case PRODUCT_NAME:       strId = R.string.setting_product_name;           break;
		case FW_VERSION:         strId = R.string.setting_firmware_version;       break;
		case VIDEO_WDR:          strId = R.string.setting_video_wdr;              break;
		case VIDEO_STAMP:        strId = R.string.setting_video_stamp;            break;
		case VIDEO_QUALITY:      strId = R.string.setting_video_quality;          break;
		case PHOTO_TIMELAPSE:    strId = R.string.photo_timelapse;                break;
		case PHOTO_QUALITY:      strId = R.string.setting_photo_quality;          break;
		case PHOTO_STAMP:        strId = R.string.setting_photo_stamp;            break;
		case FILE_SORT:          strId = R.string.setting_file_sort;              break;
		case ABOUT:              strId = R.string.setting_about;                  break;
		case WIFI_CONFIG:        strId = R.string.wifi_config;                    break;
		case DEFAULT_SETTING:    strId = R.string.default_setting;                break;
		case CAPTURE_MODE:       strId = R.string.capture_mode;                   break;
		case STORAGE_SPACE:      strId = R.string.storage_space;                  break;
		case PLAYBACK:           strId = R.string.setting_playback;               break;
		case MICROPHONE:         strId = R.string.setting_microphone;             break;
		case LANGUAGE:           strId = R.string.setting_language;               break;
		case DOWNLOAD_SIZE:      strId = R.string.download_size;                  break;
		case VIDEO_STAMP_DATE:   strId = R.string.setting_video_stamp_date;       break;
		case VIDEO_STAMP_TIME:   strId = R.string.setting_video_stamp_time;       break;
		case VIDEO_STAMP_DRIVERID:strId = R.string.setting_video_stamp_driverid;  break;
		case PHOTO_STAMP_DATE:   strId = R.string.setting_photo_stamp_date;       break;
		case PHOTO_STAMP_TIME:   strId = R.string.setting_photo_stamp_time;       break;
		case PHOTO_STAMP_DRIVERID:strId = R.string.setting_photo_stamp_driverid;  break;
		// Any type without a case, such as 0 or a value above the highest constant, throws before
		// res is touched.
		default:throw new IllegalArgumentException();
		}
		return res.getString(strId);
	}
	
	/**
	 * Builds the value text shown under the title. It reads from json on every call instead of
	 * caching, so calling it again after updateSettings gives the current state. The result can be
	 * null.
	 */
	public String getSub(){
		String str = null;
		switch(type){
		case POWER:               str = json.getPowerStr();                 break;
		case FORMAT:              
			// When the card is reported as out, the row shows the no-card text. When a card is
			// present FORMAT has no summary and returns null.
			if (CameraViewerApplication.getInstance().cardOut.get())
				str = json.getNoSdStr();                                     
			break;
		case AWB:                 str = json.getAwbStr();                   break;
		case CAPTURE_TL_INTERVAL: str = json.getCaptureTimelapseIntervalStr(); break;
		case CAPTURE_TL_DURATION: str = json.getCaptureTimelapseDurationStr();      break;
		case BURST:               str = json.getBurstStr();                 break;
		case BURST_INTERVAL:      str = json.getBurstIntervalStr();                 break;
		case VIDEO_TL_INTERVAL:   str = json.getVideoTimelapseIntervalStr();                 break;
		case VIDEO_TL_DURATION:   str = json.getVideoTimelapseDurationStr();                 break;
		case DATE_STAMP:          str = json.getDateStampStr();                 break;
		// The three version and product rows show exactly the string passed to the constructor,
		// which is null if none was given.
		case APP_VERSION:         str = sub;                                    break;
		case PRODUCT_NAME:        str = sub;                                    break;
		case FW_VERSION:          str = sub;                                    break;
		case VIDEO_WDR:           str = json.getVideoWDRStr();                  break;
		case VIDEO_STAMP:         str = json.getVideoStampStr();                break;
		case VIDEO_QUALITY:       str = json.getVideoQualityStr();              break;
		case PHOTO_QUALITY:       str = json.getPhotoQualityStr();              break;
		case PHOTO_STAMP:         str = json.getPhotoStampStr();                break;
		case FILE_SORT:           str = json.getFileSortStr();                  break;
		case WIFI_CONFIG:         str = json.getWifiConfigStr();                break;
		case CAPTURE_MODE:        str = json.getCurrentCaptureMode();           break;
		case STORAGE_SPACE:       str = json.getSpaceInfo();                    break;
		case PLAYBACK:            str = json.getPlayBackStr();                  break;
		case MICROPHONE:          str = json.getMicrophoneStr();                break;
		case LANGUAGE:            str = json.getLanguageStr();                  break;
		// ABOUT and DEFAULT_SETTING carry no value text and return null.
		case ABOUT:                                                             break;
		case DEFAULT_SETTING:                                                   break;
		case DOWNLOAD_SIZE:       str = json.getDownloadSizeStr();              break;
		case VIDEO_STAMP_DATE:    str = json.getVideoStampDateStr();            break;
		case VIDEO_STAMP_TIME:    str = json.getVideoStampTimeStr();            break;
		case VIDEO_STAMP_DRIVERID:str = json.getVideoStampDriverIdStr();        break;
		case PHOTO_STAMP_DATE:    str = json.getPhotoStampDateStr();            break;
		case PHOTO_STAMP_TIME:    str = json.getPhotoStampTimeStr();            break;
		case PHOTO_STAMP_DRIVERID:str = json.getPhotoStampDriverIdStr();        break;
		// Types with no case here throw, even if getTitle accepts them.
		default:throw new IllegalArgumentException();
		}
		return str;
	}
	
	/**
	 * Dispatches the row click by type. Most cases build a single-choice dialog whose item
	 * callback captures isLiveView, type and the activity fields. The callback runs later, after
	 * the user picks an item, not during this call.
	 */
	@Override
	public void onClick(View v) {
		// Live-view state is read once, when the row is clicked. Every choice callback below uses
		// this snapshot, not the state at the moment an item is picked. Only the player has a live view.
		final boolean isLiveView = playerActivity != null && json.isLiveView();
		// Cases without braces only forward to an activity or do nothing. The braced cases each
		// declare their own items and builder locals.
		switch(type){
		case POWER:{
			// Copies the option strings into a CharSequence array for the dialog. The getter is
			// called once for the length and once per element, so it is called n+1 times. With
			// three power strings, items has three entries and pos can be 0, 1 or 2.
			final CharSequence[] items = new CharSequence[json.getPowerStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPowerStrArray()[i];
			AlertDialog.Builder builder;
			// Uses the player when there is one, otherwise the offline activity. For a player row
			// both fields hold the same object, so this only matters when playerActivity is null.
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_power_supply);
			// The checked row is the current index from json. By Android's rules a value of -1
			// shows no item checked. The tapped index pos is passed straight to the setter, so the
			// list order must match the order of the value indexes.
			builder.setSingleChoiceItems(items, json.getPower(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					// Dismissing first means one tap both chooses and closes; the dialog has no OK
					// button.
					dialog.dismiss();
					// This progress dialog stays up until onSucceeded or onFailed on this row
					// closes it.
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					// Attaching this row as listener routes the camera's answer back to
					// onSucceeded or onFailed, where this.type is still POWER.
					json.setPowerValue(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Opens the activity's format confirmation dialog by id. The dialog itself is handled by
		// the activity, not by this class.
		case FORMAT:
			// formatting is only offered while a card is inserted
			if (!CameraViewerApplication.getInstance().cardOut.get()) {
				// Either branch calls showDialog on the same activity for a player row; the split
				// only matters for offline rows.
				if (playerActivity != null)
					playerActivity.showDialog(VideoOfflineActivity.DIALOG_FORMAT);
				else
					offlineActivity.showDialog(VideoOfflineActivity.DIALOG_FORMAT);
			}
			break;

		// White balance follows the POWER pattern, and on success onSucceeded also calls
		// setAwbIcon.
		case AWB:{
			final CharSequence[] items = new CharSequence[json.getAwbStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getAwbStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_awb);
			// Pre-checks the index from json.getAwb, and the tapped pos becomes the new
			// white-balance value index.
			builder.setSingleChoiceItems(items, json.getAwb(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setAwbValue(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Capture timelapse interval follows the listener pattern. The outcome comes back to
		// onSucceeded or onFailed on this row.
		case CAPTURE_TL_INTERVAL:{
			final CharSequence[] items = new CharSequence[json.getCaptureTimelapseIntervalStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getCaptureTimelapseIntervalStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_cap_timescape_interval);
			builder.setSingleChoiceItems(items, json.getCaptureTimelapseInterval(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setCaptureTimelapseInterval(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Capture timelapse duration follows the same listener pattern, with its own option list
		// and current index from json.
		case CAPTURE_TL_DURATION:{
			final CharSequence[] items = new CharSequence[json.getCaptureTimelapseDurationStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getCaptureTimelapseDurationStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_cap_timescape_duration);
			builder.setSingleChoiceItems(items, json.getCaptureTimelapseDuration(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setCaptureTimelapseDuration(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Burst count follows the listener pattern, and on success onSucceeded also calls
		// setBurstIcon.
		case BURST:{
			final CharSequence[] items = new CharSequence[json.getBurstStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getBurstStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_burst);
			builder.setSingleChoiceItems(items, json.getBurst(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setBurst(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Burst interval follows the listener pattern. Unlike BURST, success only refreshes the
		// list and leaves the icons unchanged.
		case BURST_INTERVAL:{
			final CharSequence[] items = new CharSequence[json.getBurstIntervalStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getBurstIntervalStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_burst_interval);
			builder.setSingleChoiceItems(items, json.getBurstInterval(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setBurstInterval(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Video timelapse interval follows the listener pattern with this row as listener.
		case VIDEO_TL_INTERVAL:{
			final CharSequence[] items = new CharSequence[json.getVideoTimelapseIntervalStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoTimelapseIntervalStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_vid_timescape_interval);
			builder.setSingleChoiceItems(items, json.getVideoTimelapseInterval(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setVideoTimelapseInterval(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Video timelapse duration follows the listener pattern with this row as listener.
		case VIDEO_TL_DURATION:{
			final CharSequence[] items = new CharSequence[json.getVideoTimelapseDurationStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoTimelapseDurationStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_vid_timescape_duration);
			builder.setSingleChoiceItems(items, json.getVideoTimelapseDuration(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setVideoTimelapseDuration(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// Date stamp follows the listener pattern, so a failure shows the failed message and a
		// success refreshes the list.
		case DATE_STAMP:{
			final CharSequence[] items = new CharSequence[json.getDateStampStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getDateStampStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_datestamp);
			builder.setSingleChoiceItems(items, json.getDateStamp(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
					json.setDateStamp(offlineActivity, pos, false).setOnResultListener(Setting.this);
				}
			});
			builder.show();
			}break;

		// First of the staged rows. When the click saw live view, the choice is held on the
		// player; otherwise it is sent at once.
		case VIDEO_WDR:{
			final CharSequence[] items = new CharSequence[json.getVideoWDRStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoWDRStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_wdr);
			// pos indexes both items and the value sent, so the two lists must stay in the same
			// order.
			builder.setSingleChoiceItems(items, json.getVideoWDR(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// In live view nothing is sent to the camera here. The RTSP stream is stopped,
					// and the setting type and chosen position are stored on the player activity.
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						// No result listener is attached in this branch, so this row's onSucceeded
						// and onFailed are not registered for the request. setIsSetting(type)
						// records on the activity which setting is pending before the progress
						// dialog appears.
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							// Passes the player as the activity argument when one exists; the else
							// branch passes the offline activity instead.
							json.setVideoWDR(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoWDR(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// Video stamp uses the same staged pattern as VIDEO_WDR, with its own option list and
		// current index.
		case VIDEO_STAMP:{
			final CharSequence[] items = new CharSequence[json.getVideoStampStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoStampStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_stamp);
			builder.setSingleChoiceItems(items, json.getVideoStamp(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// isLiveView is true only when playerActivity is non-null, so every call in
					// this branch has a player to act on.
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStamp(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStamp(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// Video quality uses the staged pattern. In live view the stream stops and the player
		// keeps this type and the chosen pos.
		case VIDEO_QUALITY:{
			final CharSequence[] items = new CharSequence[json.getVideoQualityStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoQualityStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_quality);
			builder.setSingleChoiceItems(items, json.getVideoQuality(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoQuality(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoQuality(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// Photo quality uses the staged pattern, with option labels and the current index from
		// json.
		case PHOTO_QUALITY:{
			final CharSequence[] items = new CharSequence[json.getPhotoQualityStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPhotoQualityStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_photo_quality);
			builder.setSingleChoiceItems(items, json.getPhotoQuality(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoQuality(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoQuality(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// Photo stamp uses the staged pattern, like the video stamp row.
		case PHOTO_STAMP:{
			final CharSequence[] items = new CharSequence[json.getPhotoStampStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPhotoStampStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_photo_stamp);
			builder.setSingleChoiceItems(items, json.getPhotoStamp(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStamp(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStamp(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// File sort is an app-side setting. setFileSort takes only the index, with no activity and
		// no progress dialog, and the list is refreshed right away.
		case FILE_SORT:{
			final CharSequence[] items = new CharSequence[json.getFileSortStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getFileSortStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_file_sort);
			builder.setSingleChoiceItems(items, json.getFileSort(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// Nothing is sent through a listener here, so onSucceeded and onFailed never
					// run for this row in this class.
					json.setFileSort(pos);
					if (playerActivity != null)
						playerActivity.updateSettings();
					else
						offlineActivity.updateSettings();
				}
			});
			builder.show();
			}break;

		// Shows the about text through the activity's info view instead of a list dialog.
		case ABOUT:
			if (playerActivity != null)
				playerActivity.showInfoButton(Config.APP_ABOUT_INFO);
			else
				offlineActivity.showInfoButton(Config.APP_ABOUT_INFO);
			break;

		// Asks the activity for its reset-to-defaults dialog by id. The id constant is read from
		// VideoPlayerActivity in both branches.
		case DEFAULT_SETTING:
			if (playerActivity != null)
				playerActivity.showDialog(VideoPlayerActivity.DIALOG_DEFAULT_SETTING);
			else
				offlineActivity.showDialog(VideoPlayerActivity.DIALOG_DEFAULT_SETTING);
			break;

		// Wi-Fi setup: the chosen index is stored first, then position 1 opens the player's Wi-Fi
		// dialog and any other position uploads a new config file.
		case WIFI_CONFIG:{
			final CharSequence[] items = new CharSequence[json.getWifiConfigStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getWifiConfigStrArray()[i];
			// Always built on offlineActivity, which for a player row is the player itself.
			AlertDialog.Builder builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.wifi_config);
			builder.setSingleChoiceItems(items, json.getWifiConfig(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// Called for every position, before the branch decides between the dialog and
					// the upload.
					json.setWifiConfig(offlineActivity, pos);
					// Position 1 goes to showWifiDialog on playerActivity; every other index goes
					// to the upload path below.
					if (pos == 1)
						playerActivity.showWifiDialog();
					else {
						int timeout;
						// upload wifi.conf
						final File file = CameraViewerApplication.getNewWifiConfFile();
						// Counts whole 512 KiB blocks by long division, then gives one second per
						// block. A 1.5 MiB file is 1572864 / 524288 = 3 blocks, which gives 3000
						// ms.
						timeout = (int)(file.length() / (512 * 1024) * 1000L);
						// Triples the estimate only if the result beats one minute; otherwise the
						// floor is 60000 ms. With 3000 ms, 9000 is below 60000, so the timeout
						// becomes 60000. A 12 MiB file gives 24 blocks, 24000 ms, and tripled
						// 72000 ms, which is kept.
						if (timeout * 3 > 60000)
							timeout *= 3;
						else
							timeout = 60000;
						// The offline activity is passed in all three activity-typed slots,
						// together with the file and the computed timeout.
						json.uploadFile(offlineActivity, offlineActivity, offlineActivity, file, true, timeout);
					}
					// Refreshes the list on both paths, without waiting for the dialog or the
					// upload to finish.
					if (playerActivity != null)
						playerActivity.updateSettings();
					else
						offlineActivity.updateSettings();
				}
			});
			builder.show();
			}break;
			
		// Capture mode gets its labels from getCaptureMode and the checked index from
		// getCaptureModeInt, then follows the staged path.
		case CAPTURE_MODE:{
			final CharSequence[] items = new CharSequence[json.getCaptureMode().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getCaptureMode()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.capture_mode);
			builder.setSingleChoiceItems(items, json.getCaptureModeInt(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setCaptureMode(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setCaptureMode(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Read-only rows: a click does nothing, and their text comes from getSub alone.
		case APP_VERSION:
		case PRODUCT_NAME:
		case FW_VERSION:
		case STORAGE_SPACE:                                  break;

		// Playback is stored locally with setPlayBack and the list refreshed, with no progress
		// dialog and no listener.
		case PLAYBACK:{
			final CharSequence[] items = new CharSequence[json.getPlayBackStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPlayBackStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_playback);
			builder.setSingleChoiceItems(items, json.getPlayBack(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					json.setPlayBack(pos);
					if (playerActivity != null)
						playerActivity.updateSettings();
					else
						offlineActivity.updateSettings();
				}
			});
			builder.show();
			}break;
			
		// Microphone uses the staged path. In live view the stream stops before the choice is
		// stored on the player.
		case MICROPHONE:{
			final CharSequence[] items = new CharSequence[json.getMicrophoneStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getMicrophoneStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_microphone);
			builder.setSingleChoiceItems(items, json.getMicrophone(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setMicrophone(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setMicrophone(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Language uses the staged path, with the option labels and current index from json.
		case LANGUAGE:{
			final CharSequence[] items = new CharSequence[json.getLanguageStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getLanguageStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_language);
			builder.setSingleChoiceItems(items, json.getLanguage(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setLanguage(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setLanguage(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Video stamp date field uses the staged path.
		case VIDEO_STAMP_DATE:{
			final CharSequence[] items = new CharSequence[json.getVideoStampDateStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoStampDateStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_stamp_date);
			builder.setSingleChoiceItems(items, json.getVideoStampDate(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampDate(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampDate(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Video stamp time field uses the staged path.
		case VIDEO_STAMP_TIME:{
			final CharSequence[] items = new CharSequence[json.getVideoStampTimeStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoStampTimeStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_stamp_time);
			builder.setSingleChoiceItems(items, json.getVideoStampTime(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampTime(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampTime(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Video stamp DRIVERID field uses the staged path.
		case VIDEO_STAMP_DRIVERID:{
			final CharSequence[] items = new CharSequence[json.getVideoStampDriverIdStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getVideoStampDriverIdStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_video_stamp_driverid);
			builder.setSingleChoiceItems(items, json.getVideoStampDriverId(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampDriverId(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setVideoStampDriverId(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Photo stamp date field uses the staged path.
		case PHOTO_STAMP_DATE:{
			final CharSequence[] items = new CharSequence[json.getPhotoStampDateStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPhotoStampDateStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_photo_stamp_date);
			builder.setSingleChoiceItems(items, json.getPhotoStampDate(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampDate(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampDate(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Photo stamp time field uses the staged path.
		case PHOTO_STAMP_TIME:{
			final CharSequence[] items = new CharSequence[json.getPhotoStampTimeStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPhotoStampTimeStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_photo_stamp_time);
			builder.setSingleChoiceItems(items, json.getPhotoStampTime(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampTime(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampTime(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;
			
		// Photo stamp DRIVERID field uses the staged path.
		case PHOTO_STAMP_DRIVERID:{
			final CharSequence[] items = new CharSequence[json.getPhotoStampDriverIdStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getPhotoStampDriverIdStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.setting_photo_stamp_driverid);
			builder.setSingleChoiceItems(items, json.getPhotoStampDriverId(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					if(isLiveView){
						rtsp.stop(playerActivity);
						playerActivity.setIsSetting(type);
						playerActivity.setSettingItemPos(pos);
					}else{
						if (playerActivity != null){
							playerActivity.setIsSetting(type);
							playerActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampDriverId(playerActivity, pos, false);
						}else{
							offlineActivity.setIsSetting(type);
							offlineActivity.showProgressDialog(R.string.stream_error_capturing_capture);
							json.setPhotoStampDriverId(offlineActivity, pos, false);
						}
					}
				}
			});
			builder.show();
			}break;

		// Download size is stored locally with setDownloadSize, followed by a list refresh. No
		// camera request or progress dialog is involved.
		case DOWNLOAD_SIZE:{
			final CharSequence[] items = new CharSequence[json.getDownloadSizeStrArray().length];
			for(int i = 0; i < items.length; i++)
				items[i] = json.getDownloadSizeStrArray()[i];
			AlertDialog.Builder builder;
			if (playerActivity != null)
				builder = new AlertDialog.Builder(playerActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			else
				builder = new AlertDialog.Builder(offlineActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.download_size);
			builder.setSingleChoiceItems(items, json.getDownloadSize(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					json.setDownloadSize(pos);
					if (playerActivity != null)
						playerActivity.updateSettings();
					else
						offlineActivity.updateSettings();
				}
			});
			builder.show();
			}break;

		// Types with no case here throw on click, even if getTitle and getSub accept them.
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Within this class, only the nine listener rows register this object: POWER, AWB, both
	 * capture timelapse rows, BURST, BURST_INTERVAL, both video timelapse rows and DATE_STAMP. The
	 * callback's id and result arguments are ignored.
	 */
	@Override
	public void onSucceeded(int type, int id, Object result) {
		// Closes the progress dialog that the item callback opened on the same activity.
		offlineActivity.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
		// Refreshes the list so that getSub texts show the new value.
		offlineActivity.updateSettings();
		// this.type is required because the parameter named type hides the field. The parameter's
		// value is the callback's own, not the row's.
		if (this.type == AWB)
			offlineActivity.setAwbIcon();   // only change icon when result is ok
		else if (this.type == BURST)
			offlineActivity.setBurstIcon(); // only change icon when result is ok
	}
	
	/**
	 * On failure the progress dialog closes and a failed message appears. The list is not
	 * refreshed and the icons stay as they were. failureCode is not used.
	 */
	@Override
	public void onFailed(int type, int id, String failureCode) {
		offlineActivity.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
		offlineActivity.showInfoButton(R.string.dialog_failed);
	}
	
	/**
	 * Progress updates are ignored, so the progress dialog stays up until onSucceeded or onFailed.
	 */
	@Override // ignore updating progress
	public void onProgressed(int type, int id, int progress) {}
}
