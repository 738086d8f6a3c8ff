/*
 * Fills the side menu fragment's two lists and notifies its adapter: groupItems holds network
 * names, and childItems holds the setting keys the linked camera can show. The static options and
 * current helpers map a key to the protocol's value list and to its selected index.
 * SideMenuAdapter and MenuChildClickListener use the same helpers. run works on the calling thread
 * and takes no lock.
 */
package com.zenlavik;

import android.net.wifi.ScanResult;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Rebuilds the drawer's entries: the saved cameras, then the networks in range that the phone
 * can join, and the settings the linked camera reported.
 */
class RefreshOptionsTask implements Runnable {
    /**
     * The camera settings the drawer offers, in order.
     */
    static final String[] KEYS = {"video_quality", "video_stamp", "video_WDR", "photo_quality", "photo_stamp", "microphone", "language"};
    private final SideMenuFragment fragment;

    RefreshOptionsTask(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.groupItems.clear();
        // Each saved camera's key names a preference that holds its network name; a missing
        // preference adds an empty string.
        for (String key : this.fragment.wifiManager.getCameraList().values()) {
            this.fragment.groupItems.add(MyApplication.getPreferences().getString(key, ""));
        }
        // Only the saved cameras are sorted. Networks in range are appended after them in scan
        // order.
        Collections.sort(this.fragment.groupItems);
        List<ScanResult> results = this.fragment.wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Quotes are stripped so that a scan name matches the stored form. Blank names,
                // names already listed and networks that hasNetwork rejects are skipped.
                String ssid = result.SSID == null ? "" : result.SSID.replace("\"", "");
                if (!ssid.isEmpty() && !this.fragment.groupItems.contains(ssid) && this.fragment.wifiManager.hasNetwork(ssid)) {
                    this.fragment.groupItems.add(ssid);
                }
            }
        }
        this.fragment.childItems.clear();
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        // Without a session no settings are listed, so no group has children.
        if (json.isConnected()) {
            for (String key : KEYS) {
                String[] options = options(json, key);
                int current = current(json, key);
                // A key is kept only if its value list exists and the current index lies inside
                // it; for example, three options with current 3 is dropped.
                // SideMenuAdapter.getChildView indexes the list without checking it.
                if (options != null && current >= 0 && current < options.length) {
                    this.fragment.childItems.add(key);
                }
            }
        }
        this.fragment.menuAdapter.notifyDataSetChanged();
    }

    static String[] options(JsonProtocol json, String key) {
        switch (key) {
            case "video_quality":
                return json.getVideoQualityOption();
            case "video_stamp":
                return json.getVideoStampOption();
            case "video_WDR":
                return json.getVideoWDROption();
            case "photo_quality":
                return json.getPhotoQualityOption();
            case "photo_stamp":
                return json.getPhotoStampOption();
            case "microphone":
                return json.getMicrophoneOption();
            // Every other key, language included, falls to the language getter.
            default:
                return json.getLanguageOption();
        }
    }

    static int current(JsonProtocol json, String key) {
        switch (key) {
            case "video_quality":
                return json.getVideoQuality();
            case "video_stamp":
                return json.getVideoStamp();
            case "video_WDR":
                return json.getVideoWDR();
            case "photo_quality":
                return json.getPhotoQuality();
            case "photo_stamp":
                return json.getPhotoStamp();
            case "microphone":
                return json.getMicrophone();
            // Matches the default in options, so an unknown key reads the language index.
            default:
                return json.getLanguage();
        }
    }
}
