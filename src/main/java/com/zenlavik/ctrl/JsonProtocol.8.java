package com.zenlavik.ctrl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.foundation.ExtendedActivity;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class keeps camera and app settings as indexes into parallel label (Str) and protocol value
 * (Opt) arrays. Every counter starts at -1, which the support* methods treat as "not supported".
 */
public class JsonProtocol {

    private static final String[] POWER_VALUES = { "0", "1" };

    private static final String[] AWB_VALUES = { "1", "2", "3", "4", "5" };

    private static final String[] CAPTURE_TL_INTERVAL_VALUES = { "1", "2", "3",  "4",  "5", "6", "7", "8", "9", "10", "11" };

    /**
     * The last entry is sent as the literal string "0xFFFF", not a position number.
     * setCaptureTimelapseDuration depends on this entry staying last.
     */
    private static final String[] CAPTURE_TL_DURATION_VALUES = { "1", "2", "3", "4", "5", "6", "7", "0xFFFF" };

    private static final String[] BURST_VALUES = { "1", "2", "3", "4"};

    private static final String[] BURST_INTERVAL_VALUES = { "1", "2", "3", "4", "5", "6"};

    /**
     * -1 means the camera has not reported the setting. Any other value is a 0-based index into
     * the matching Str/Opt arrays.
     */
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

    private final AtomicInteger aPlayBack = new AtomicInteger(-1);
    private final AtomicInteger aFileSort = new AtomicInteger(-1);
    private final AtomicInteger aWifiConfig = new AtomicInteger(-1);

    /**
     * These counters hold the device's own value, not an array index. The getters convert it to an
     * index.
     */
    private final AtomicInteger powerSupply = new AtomicInteger(-1);
    private final AtomicInteger awb = new AtomicInteger(-1);
    private final AtomicInteger captureTimelaspeInterval = new AtomicInteger(-1);
    private final AtomicInteger captureTimelaspeDuration = new AtomicInteger(-1);
    private final AtomicInteger burstMode = new AtomicInteger(-1);
    private final AtomicInteger burstInterval = new AtomicInteger(-1);
    private final AtomicInteger videoTimelaspeInterval = new AtomicInteger(-1);


    private String[] playBackStr;
    private String[] fileSortStr;
    private String[] wifiConfigStr;
    private String[] powerStr;
    private String[] awbStr;
    private String[] captureTimelaspeIntervalStr;
    private String[] captureTimelaspeDurationStr;
    private String[] burstStr;
    private String[] burstIntervalStr;
    private String[] videoTimelaspeIntervalStr;

    private String[] videoQualityStr;
    private String[] videoQualityOpt;
    private String[] videoStampStr;
    private String[] videoStampOpt;
    private String[] videoStampTimeStr;
    private String[] videoStampTimeOpt;
    private String[] videoStampDateStr;
    private String[] videoStampDateOpt;
    private String[] videoStampDriverIdStr;
    private String[] videoStampDriverIdOpt;
    private String[] videoWDRStr;
    private String[] videoWDROpt;

    private String[] photoQualityStr;
    private String[] photoQualityOpt;
    private String[] photoStampStr;
    private String[] photoStampOpt;
    private String[] photoStampTimeStr;
    private String[] photoStampTimeOpt;
    private String[] photoStampDateStr;
    private String[] photoStampDateOpt;
    private String[] photoStampDriverIdStr;
    private String[] photoStampDriverIdOpt;


    /**
     * These station credentials are shared by every instance and are sent for both "sta" and "ap"
     * modes.
     */
    public static String wifiStaSSid;
    public static String wifiStaPassword;

    /**
     * This reloads the stored choice on every call and refreshes the cache that getPlayBackStr
     * reads. It defaults to 0 when nothing is stored.
     */
    public int getPlayBack()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        aPlayBack.set(preferences.getInt("playBack", 0));
        return aPlayBack.get();
    }

    public String[] getPlayBackStrArray()
    {
        return playBackStr;
    }

    public String getPlayBackStr()
    {
        // This reads the cached index without reloading it. Call getPlayBack first, otherwise the
        // initial -1 throws ArrayIndexOutOfBoundsException.
        return playBackStr[aPlayBack.get()];
    }

    /**
     * commit() writes synchronously before the cache is updated. The method returns true whatever
     * commit() reports.
     */
    public boolean setPlayBack(int setValue)
    {
        Log.i("JsonProtocol", "setPlayBack: " + setValue);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playBack", setValue);
        editor.commit();
        aPlayBack.set(setValue);
        return true;
    }

    /**
     * This defaults to 1 when nothing is stored and refreshes the cache used by getFileSortStr.
     */
    public int getFileSort()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        aFileSort.set(preferences.getInt("fileSort", 1));
        return aFileSort.get();
    }

    public String[] getFileSortStrArray()
    {
        return fileSortStr;
    }

    public String getFileSortStr()
    {
        return fileSortStr[aFileSort.get()];
    }

    public boolean setFileSort(int setValue)
    {
        Log.i("JsonProtocol", "setFileSort: " + setValue);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraViewerApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fileSort", setValue);
        editor.commit();
        aFileSort.set(setValue);
        return true;
    }

    public boolean supportVideoStamp()
    {
        return (aVideoStamp.get() != -1);
    }

    public int getVideoStamp()
    {
        return aVideoStamp.get();
    }

    public String[] getVideoStampStrArray()
    {
        return videoStampStr;
    }

    public String getVideoStampStr()
    {
        return videoStampStr[aVideoStamp.get()];
    }

    public String[] getVideoStampOption()
    {
        return videoStampOpt;
    }

    public ProtocolTask<Object> setVideoStamp(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStamp: " + setValue);
        // The cached index is stored before the option lookup runs. setValue must be a valid index
        // into videoStampOpt, and the same rule holds for every stamp and quality setter below.
        aVideoStamp.set(setValue);
        return setConfigValue(act, act, "video_stamp", videoStampOpt[setValue], liveStream);
    }

    public boolean supportVideoStampTime()
    {
		return (aVideoStampTime.get() != -1);
	}

    public int getVideoStampTime()
    {
		return aVideoStampTime.get();
	}

    public String[] getVideoStampTimeStrArray()
    {
		return videoStampTimeStr;
	}

    public String getVideoStampTimeStr()
    {
        return videoStampTimeStr[aVideoStampTime.get()];
    }

    public String[] getVideoStampTimeOption()
    {
        return videoStampTimeOpt;
    }

    public ProtocolTask<Object> setVideoStampTime(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampTime: " + setValue);
        aVideoStampTime.set(setValue);
        return setConfigValue(act, act, "video_stamp_time", videoStampTimeOpt[setValue], liveStream);
    }

    public boolean supportVideoStampDate()
    {
        return (aVideoStampDate.get() != -1);
    }

    public int getVideoStampDate()
    {
        return aVideoStampDate.get();
    }

    public String[] getVideoStampDateStrArray()
    {
        return videoStampDateStr;
    }

    public String getVideoStampDateStr()
    {
        return videoStampDateStr[aVideoStampDate.get()];
    }

    public String[] getVideoStampDateOption()
    {
        return videoStampDateOpt;
    }

    public ProtocolTask<Object> setVideoStampDate(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampDate: " + setValue);
        aVideoStampDate.set(setValue);
        return setConfigValue(act, act, "video_stamp_date", videoStampDateOpt[setValue], liveStream);
    }

    public boolean supportVideoStampDriverId()
    {
        return (aVideoStampDriverId.get() != -1);
    }

    public int getVideoStampDriverId()
    {
        return aVideoStampDriverId.get();
    }

    public String[] getVideoStampDriverIdStrArray()
    {
        return videoStampDriverIdStr;
    }

    public String getVideoStampDriverIdStr()
    {
        return videoStampDriverIdStr[aVideoStampDriverId.get()];
    }

    public String[] getVideoStampDriverIdOption()
    {
        return videoStampDriverIdOpt;
    }

    public ProtocolTask<Object> setVideoStampDriverId(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoStampDriverId: " + setValue);
        aVideoStampDriverId.set(setValue);
        return setConfigValue(act, act, "video_stamp_driverID", videoStampDriverIdOpt[setValue], liveStream);
    }

    public boolean supportVideoQuality()
    {
        return (aVideoQuality.get() != -1);
    }

    public int getVideoQuality()
    {
        return aVideoQuality.get();
    }

    public String[] getVideoQualityStrArray()
    {
        return videoQualityStr;
    }

    public String getVideoQualityStr()
    {
        return videoQualityStr[aVideoQuality.get()];
    }

    public String[] getVideoQualityOption()
    {
        return videoQualityOpt;
    }

    public ProtocolTask<Object> setVideoQuality(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setVideoQuality: " + setValue);
        aVideoQuality.set(setValue);
        return setConfigValue(act, act, "video_quality", videoQualityOpt[setValue], liveStream);
    }

    public boolean supportVideoWDR()
    {
        return (aVideoWDR.get() != -1);
    }

    public int getVideoWDR()
    {
        return aVideoWDR.get();
    }

    public String[] getVideoWDRStrArray()
    {
        return videoWDRStr;
    }

    public String getVideoWDRStr()
    {
        return videoWDRStr[aVideoWDR.get()];
    }

    public String[] getVideoWDROption()
    {
        return videoWDROpt;
    }

    public ProtocolTask<Object> setVideoWDR(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setWDRStamp: " + setValue);
        aVideoWDR.set(setValue);
        return setConfigValue(act, act, "video_WDR", videoWDROpt[setValue], liveStream);
    }

    public int getWifiConfig() {
        return aWifiConfig.get();
    }

    public String[] getWifiConfigStrArray() {
        return wifiConfigStr;
    }

    public String getWifiConfigStr() {
        // Wi-Fi config has no support check. Until setWifiConfig runs, the index is -1 and this
        // throws.
        return wifiConfigStr[aWifiConfig.get()];
    }

    /**
     * Only 1 selects "sta"; every other value selects "ap". Both branches pass the static station
     * credentials, which stay null until assigned.
     */
    public void setWifiConfig(ExtendedActivity act, int setValue) {
        Log.i("JsonProtocol", "setWifiConfigSort: " + setValue);

        aWifiConfig.set(setValue);

        if(1 == setValue)
            setWifiSettings("sta", wifiStaSSid, wifiStaPassword);
        else
            setWifiSettings("ap", wifiStaSSid, wifiStaPassword);
    }

    public boolean supportPhotoStamp()
    {
        return (aPhotoStamp.get() != -1);
    }

    public int getPhotoStamp()
    {
        return aPhotoStamp.get();
    }

    public String[] getPhotoStampStrArray()
    {
        return photoStampStr;
    }

    public String getPhotoStampStr()
    {
        return photoStampStr[aPhotoStamp.get()];
    }

    public String[] getPhotoStampOption()
    {
        return photoStampOpt;
    }

    public ProtocolTask<Object> setPhotoStamp(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStamp: " + setValue);
        aPhotoStamp.set(setValue);
        return setConfigValue(act, act, "photo_stamp", photoStampOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampDriverId()
    {
        return (aPhotoStampDriverId.get() != -1);
    }

    public int getPhotoStampDriverId()
    {
        return aPhotoStampDriverId.get();
    }

    public String[] getPhotoStampDriverIdStrArray()
    {
        return photoStampDriverIdStr;
    }

    public String getPhotoStampDriverIdStr()
    {
        return photoStampDriverIdStr[aPhotoStampDriverId.get()];
    }

    public String[] getPhotoStampDriverIdOption()
    {
        return photoStampDriverIdOpt;
    }

    public ProtocolTask<Object> setPhotoStampDriverId(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampDriverId: " + setValue);
        aPhotoStampDriverId.set(setValue);
        return setConfigValue(act, act, "photo_stamp_driverID", photoStampDriverIdOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampDate()
    {
        return (aPhotoStampDate.get() != -1);
    }

    public int getPhotoStampDate()
    {
        return aPhotoStampDate.get();
    }

    public String[] getPhotoStampDateStrArray()
    {
        return photoStampDateStr;
    }

    public String getPhotoStampDateStr()
    {
        return photoStampDateStr[aPhotoStampDate.get()];
    }

    public String[] getPhotoStampDateOption()
    {
        return photoStampDateOpt;
    }

    public ProtocolTask<Object> setPhotoStampDate(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampDate: " + setValue);
        aPhotoStampDate.set(setValue);
        return setConfigValue(act, act, "photo_stamp_date", photoStampDateOpt[setValue], liveStream);
    }

    public boolean supportPhotoStampTime()
    {
        return (aPhotoStampTime.get() != -1);
    }

    public int getPhotoStampTime()
    {
        return aPhotoStampTime.get();
    }

    public String[] getPhotoStampTimeStrArray()
    {
        return photoStampTimeStr;
    }

    public String getPhotoStampTimeStr()
    {
        return photoStampTimeStr[aPhotoStampTime.get()];
    }

    public String[] getPhotoStampTimeOption()
    {
        return photoStampTimeOpt;
    }

    public ProtocolTask<Object> setPhotoStampTime(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoStampTime: " + setValue);
        aPhotoStampTime.set(setValue);
        return setConfigValue(act, act, "photo_stamp_time", photoStampTimeOpt[setValue], liveStream);
    }

    public boolean supportPhotoQuality()
    {
        return (aPhotoQuality.get() != -1);
    }

    public int getPhotoQuality()
    {
        return aPhotoQuality.get();
    }

    public String[] getPhotoQualityStrArray()
    {
        return photoQualityStr;
    }

    public String getPhotoQualityStr()
    {
        return photoQualityStr[aPhotoQuality.get()];
    }

    public String[] getPhotoQualityOption()
    {
        return photoQualityOpt;
    }

    public ProtocolTask<Object> setPhotoQuality(ExtendedActivity act, int setValue, boolean liveStream) {
        Log.i("JsonProtocol", "setPhotoQuality: " + setValue);
        aPhotoQuality.set(setValue);
        return setConfigValue(act, act, "photo_quality", photoQualityOpt[setValue], liveStream);
    }

    public boolean supportPower() {
        return (powerSupply.get() != -1);
    }

    public int getPower() {
        return powerSupply.get();
    }

    /**
     * Unlike awb, powerSupply is used directly as the index, so only 0 and 1 (the POWER_VALUES
     * choices) are valid. Calling this while unsupported (-1) throws.
     */
    public String getPowerStr() {
        return powerStr[powerSupply.get()];
    }

    public String[] getPowerStrArray() {
        return powerStr;
    }

    public ProtocolTask<Object> setPowerValue(ExtendedActivity act, int power_mode, boolean liveStream) {
        Log.i("PtpProtocol", "setPowerValue: " + power_mode);

        // This method does not change the counter. The counter is passed to setConfigValue
        // together with the chosen value.
        return setConfigValue(act, act, "PTP Property 0xd606", POWER_VALUES[power_mode], powerSupply, liveStream);
    }

    public boolean supportAwb() {
        return (awb.get() != -1);
    }

    /**
     * The counter holds the device's 1-based value. An unknown or out-of-range value maps to the
     * first entry, so getAwbStr never indexes out of bounds. For example, 5 gives 4 and -1 gives
     * 0.
     */
    public int getAwb() {

        int val = awb.get();
        if(val < 1 || val > awbStr.length)
            val = 1;

        return (val - 1);
    }

    public String getAwbStr() {
        return awbStr[getAwb()];
    }

    public String[] getAwbStrArray() {
        return awbStr;
    }

    public ProtocolTask<Object> setAwbValue(ExtendedActivity act, int awbMode, boolean liveStream) {
        Log.i("PtpProtocol", "setAwbValue: " + awbMode);

        // awbMode is a 0-based index into AWB_VALUES, so mode 0 sends "1". The counter is passed
        // on and not set here.
        return setConfigValue(act, act, "PTP Property 0xd603", AWB_VALUES[awbMode], awb, liveStream);
    }


    public boolean supportCaptureTimelapseInterval() {
        return (captureTimelaspeInterval.get() != -1);
    }

    /**
     * This uses the same 1-based to 0-based mapping as getAwb, with a fallback to index 0. Valid
     * device values are 1..captureTimelaspeIntervalStr.length.
     */
    public int getCaptureTimelapseInterval() {

        int val = captureTimelaspeInterval.get();
        if(val < 1 || val > captureTimelaspeIntervalStr.length)
            val = 1;

        return (val - 1);
    }

    public String getCaptureTimelapseIntervalStr() {
        return captureTimelaspeIntervalStr[getCaptureTimelapseInterval()];
    }

    public String[] getCaptureTimelapseIntervalStrArray() {
        return captureTimelaspeIntervalStr;
    }

    public ProtocolTask<Object> setCaptureTimelapseInterval(ExtendedActivity act, int capture, boolean liveStream) {
        Log.i("PtpProtocol", "setCaptureTimelapseNumber: " + capture);

        // capture is a 0-based index into CAPTURE_TL_INTERVAL_VALUES, so index 10 sends "11".
        return setConfigValue(act, act, "Timelapse Interval", CAPTURE_TL_INTERVAL_VALUES[capture], captureTimelaspeInterval, liveStream);
    }

    public boolean supportCaptureTimelapseDuration() {
        return (captureTimelaspeDuration.get() != -1);
    }

    /**
     * The counter holds the device value, which starts at 1, while the Str array starts at 0. An
     * unknown (-1) or out-of-range value falls back to index 0. For example, 3 gives 2, and 0 or 9
     * gives 0.
     */
    public int getCaptureTimelapseDuration() {

        int val = captureTimelaspeDuration.get();
        if(val < 1 || val > captureTimelaspeDurationStr.length)
            val = 1;

        return (val - 1);
    }

    public String getCaptureTimelapseDurationStr() {
        return captureTimelaspeDurationStr[getCaptureTimelapseDuration()];
    }

    public String[] getCaptureTimelapseDurationStrArray() {
        return captureTimelaspeDurationStr;
    }

    public ProtocolTask<Object> setCaptureTimelapseDuration(ExtendedActivity act, int capture, boolean liveStream) {
        Log.i("PtpProtocol", "setCaptureTimelapseDuration: " + capture);

        // The last option sends "0xFFFF" rather than its 1-based position, so for that entry
        // target carries the position instead: the Str length, 8 for eight entries. Every other
        // choice passes Integer.MIN_VALUE. This relies on captureTimelaspeDurationStr having the
        // same length as CAPTURE_TL_DURATION_VALUES.
        int target = Integer.MIN_VALUE;
        if(capture == captureTimelaspeDurationStr.length - 1) {
            target = captureTimelaspeDurationStr.length;
        }

        return setConfigValue(act, act, "Timelapse Number", CAPTURE_TL_DURATION_VALUES[capture], captureTimelaspeDuration, target, liveStream);
    }

    public boolean supportBurst() {
        return (burstMode.get() != -1);
    }

    /**
     * There is no range clamp, only a support check. An unsupported burst maps to index 0, and any
     * other value outside 1..burstStr.length makes getBurstStr throw.
     */
    public int getBurst() {
        return supportBurst() ? burstMode.get() - 1 : 0;
    }

    public String getBurstStr() {
        return burstStr[getBurst()];
    }

    public String[] getBurstStrArray() {
        return burstStr;
    }

    public ProtocolTask<Object> setBurst(ExtendedActivity act, int pos, boolean liveStream) {
        // The BURST_VALUES lookup in the log line runs first, so an invalid pos throws before
        // anything is sent.
        Log.i("PtpProtocol", "setBurst: " + BURST_VALUES[pos]);

        // Only the last position passes a target, the Str length (4 for four entries). Every other
        // position passes Integer.MIN_VALUE.
        int target = Integer.MIN_VALUE;
        if(pos == burstStr.length - 1) {
            target = burstStr.length;
        }

        return setConfigValue(act, act, "Burst Number", BURST_VALUES[pos], burstMode, target, liveStream);
    }

    public boolean supportBurstInterval() {
        return (burstInterval.get() != -1);
    }

    /**
     * There is no guard here. While unsupported this returns -2, so call getBurstIntervalStr only
     * after supportBurstInterval() is true.
     */
    public int getBurstInterval() {
        return burstInterval.get() - 1;
    }

    public String getBurstIntervalStr() {
        return burstIntervalStr[getBurstInterval()];
    }

    public String[] getBurstIntervalStrArray() {
        return burstIntervalStr;
    }

    /**
     * pos is 0-based, so pos 0 sends "1". The counter is passed on and not set here.
     */
    public ProtocolTask<Object> setBurstInterval(ExtendedActivity act, int pos, boolean liveStream) {
        Log.i("PtpProtocol", "setBurstInterval: " + pos);
        return setConfigValue(act, act, "Burst Interval", BURST_INTERVAL_VALUES[pos], burstInterval, liveStream);
    }

    public boolean supportVideoTimelapseInterval() {
        return (videoTimelaspeInterval.get() != -1);
    }

    /**
     * This uses the same 1-based to 0-based mapping and fallback to index 0 as the other timelapse
     * getters.
     */
    public int getVideoTimelapseInterval() {

        int val = videoTimelaspeInterval.get();
        if(val < 1 || val > videoTimelaspeIntervalStr.length)
            val = 1;

        return (val - 1);
    }

    public String getVideoTimelapseIntervalStr() {
        return videoTimelaspeIntervalStr[getVideoTimelapseInterval()];
    }

    public String[] getVideoTimelapseIntervalStrArray() {
        return videoTimelaspeIntervalStr;
    }

}
