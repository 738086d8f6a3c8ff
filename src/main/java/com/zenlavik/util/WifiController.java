package com.zenlavik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;

/**
 * The phone's Wi-Fi and the saved cameras. A saved camera is a default preference whose key is
 * CAMERA_PREFIX plus the camera's name and whose value is the camera network's SSID.
 */
public class WifiController {
    static final String CAMERA_PREFIX = "camera_";
    private static WifiController instance;
    private final Context context;
    private final WifiManager wifiManager;
    private final SharedPreferences preferences;

    private WifiController(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance per application context.
     */
    public static synchronized WifiController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WifiController(app);
        }
        return instance;
    }

    /**
     * Maps each saved camera's name to the preference key that holds its SSID.
     */
    public HashMap<String, String> getCameraList() {
        HashMap<String, String> cameras = new HashMap<>();
        for (String key : this.preferences.getAll().keySet()) {
            if (key.startsWith(CAMERA_PREFIX)) {
                cameras.put(key.substring(CAMERA_PREFIX.length()), key);
            }
        }
        return cameras;
    }

    public boolean hasCameraList() {
        return !getCameraList().isEmpty();
    }

    public boolean isCamera(String ssid) {
        for (String key : getCameraList().values()) {
            if (this.preferences.getString(key, "").equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public void addCamera(String ssid) {
        if (!isCamera(ssid)) {
            this.preferences.edit().putString(CAMERA_PREFIX + ssid, ssid).apply();
        }
    }

    public boolean isWifiEnabled() {
        return this.wifiManager.isWifiEnabled();
    }

    /**
     * The SSID without quotes, or null when the phone is on no Wi-Fi network.
     */
    public String getConnectedSsid() {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.isEmpty()) {
            return null;
        }
        return ssid.replace("\"", "");
    }

    public List<ScanResult> getScanResults() {
        return this.wifiManager.getScanResults();
    }

    public boolean isConnectedToCamera() {
        String ssid = getConnectedSsid();
        return ssid != null && isCamera(ssid);
    }

    /**
     * True while the phone's hotspot is up and a saved camera (the given one, or any when null)
     * can join it in station mode.
     */
    public boolean checkCameraNetwork(String ssid) {
        return NetUtil.isWifiAPConnected(this.context) && (ssid == null ? hasCameraList() : isCamera(ssid));
    }

    /**
     * Whether a network with this SSID is saved in the phone's Wi-Fi settings, so it can be joined.
     */
    public boolean hasNetwork(String ssid) {
        return this.wifiManager.getConfiguredNetworks() != null && NetUtil.getWifiApWifiConfiguration(this.context, ssid) != null;
    }

    /**
     * Starts joining a network saved in the phone's Wi-Fi settings. False when none is saved
     * under this SSID.
     */
    public boolean connect(String ssid) {
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
        if (!hasNetwork(ssid)) {
            return false;
        }
        NetUtil.connectToWifi(this.context, NetUtil.getWifiApWifiConfiguration(this.context, ssid).networkId);
        return true;
    }
}
