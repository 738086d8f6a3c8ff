/*
 * Static helpers around the Wi-Fi and connectivity services: they classify a scan result's
 * security from its capabilities string, find, add, update or remove saved network entries by
 * SSID, switch the device to a saved entry, and report whether a connection or hotspot is active.
 * Saved entries keep the SSID in double quotes, so lookups either strip the quotes or add them to
 * the scan SSID. setupWifiConfig returns the network id that connectToWifi then looks up and
 * enables. forceMobileConnectionForAddress is the one instance method; it brings up the
 * high-priority mobile network and routes one host over it, using extractAddressFromUrl and
 * lookupHost to turn a URL into a packed address int.
 */
package com.zenlavik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class NetUtil {
    /**
     * Codes compared against the value read by reflection in getWifiAPState; -1 is also what that
     * method returns when the reflective call fails.
     */
    private static final int WIFI_STATE_DISABLING = 0;
    private static final int WIFI_STATE_DISABLED = 1;
    private static final int WIFI_STATE_ENABLING = 2;
    private static final int WIFI_STATE_ENABLED = 3;
    private static final int WIFI_STATE_FAILED = 4;
    private static final int WIFI_STATE_UNKNOWN = -1;

    /**
     * Hotspot state codes, also compared in isWifiAPConnected against the reflected state.
     */
    private static final int WIFI_AP_STATE_DISABLING = 10;
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Same values as ConnectivityManager.TYPE_MOBILE and TYPE_WIFI, so they can be passed as
     * conType to isConnected(Context, int).
     */
    public static final int CON_TYPE_MOBILE = 0;
    public static final int CON_TYPE_WIFI = 1;

    /**
     * Returned by getScanResultSecurity; every one but OPEN is also a substring searched for in
     * the capabilities string.
     */
    public static final String OPEN = "Open";
    public static final String WEP = "WEP";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";

    /**
     * Scans the modes from the end, so EAP wins over PSK and PSK wins over WEP. For example,
     * "[WPA2-PSK-CCMP][ESS]" gives PSK, a string holding both EAP and PSK gives EAP, and one
     * holding none of them gives OPEN. Matching is a plain substring test on the capabilities
     * text.
     */
    public static String getScanResultSecurity(ScanResult scanResult) {
        String cap = scanResult.capabilities;
        final String[] securityModes = {WEP, PSK, EAP};
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return OPEN;
    }

    /**
     * Quotes are stripped from both SSIDs because saved configurations hold the SSID in double
     * quotes while scan results do not. With Wi-Fi off there is no list, so nothing is configured.
     */
    public static boolean isWifiApConfigured(Context context, ScanResult scanResult) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        for (int i = 0; configs != null && i < configs.size(); i++) {
            WifiConfiguration wc = configs.get(i);
            if (wc.SSID.replace("\"", "").equals(scanResult.SSID.replace("\"", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same quote-stripping match as isWifiApConfigured, but matches on the SSID text and
     * returns the first matching saved entry, or null when none matches.
     */
    public static WifiConfiguration getWifiApWifiConfiguration(Context context, String targetSsid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < configs.size(); i++) {
            WifiConfiguration wc = configs.get(i);
            if (wc.SSID.replaceAll("\"", "").equals(targetSsid.replaceAll("\"", ""))) {
                return wc;
            }
        }
        return null;
    }

    /**
     * The == tests hold because getScanResultSecurity returns these very constant references. Any
     * result other than OPEN counts as needing a password.
     */
    public static boolean isApRequirePassword(Context context, ScanResult scanResult) {
        String type = NetUtil.getScanResultSecurity(scanResult);
        if (type == PSK) {
            Log.e("NetUtil", "WIFI SEC=" + PSK);
            return true;
        } else if (type == WEP) {
            Log.e("NetUtil", "WIFI SEC=" + WEP);
            return true;
        } else if (type == EAP) {
            Log.e("NetUtil", "WIFI SEC=" + EAP);
            return true;
        } else {
            return false;
        }
    }

    public static void removeAp(Context context, ScanResult scanResult) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // Matches only the quoted form of the scan SSID and removes just the first such entry.
        // With Wi-Fi off there is no list and nothing is removed.
        for (WifiConfiguration config : list != null ? list : Collections.<WifiConfiguration>emptyList()) {
            if (config.SSID != null && config.SSID.equals("\"" + scanResult.SSID + "\"")) {
                wifiManager.removeNetwork(config.networkId);
                break;
            }
        }
    }

    /**
     * Builds a configuration for the scan result, wrapping the SSID and password in double quotes
     * (password abc becomes "abc") and choosing the key fields from getScanResultSecurity; EAP is
     * rejected with UnsupportedOperationException. If a saved entry already has that quoted SSID,
     * its key is overwritten, the device switches to it at once, and its id is returned without
     * saving. Otherwise the new entry is added but not enabled, and its id is returned (-1 when
     * addNetwork fails); addConfig then decides whether saveConfiguration persists it.
     */
    public static int setupWifiConfig(Context context, ScanResult scanResult, String password, boolean addConfig) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + scanResult.SSID + "\"";
        String type = NetUtil.getScanResultSecurity(scanResult);
        if (type == PSK) {
            conf.preSharedKey = "\"" + password + "\"";
        } else if (type == WEP) {
            // WEP uses key slot 0 as the transmit key, with no key management and the 40-bit group
            // cipher.
            conf.wepKeys[0] = "\"" + password + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (type == EAP) {
            throw new UnsupportedOperationException();
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Stays -1 only if addNetwork itself returns -1.
        int networkId = -1;
        boolean existing = false;
        // With Wi-Fi off there is no list of saved entries, so the entry is added as new.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : list != null ? list : Collections.<WifiConfiguration>emptyList()) {
            if (config.SSID != null && config.SSID.equals("\"" + scanResult.SSID + "\"")) {
                networkId = config.networkId;
                existing = true;
                if (type == PSK) {
                    config.preSharedKey = conf.preSharedKey;
                } else if (type == WEP) {
                    config.wepKeys[0] = conf.wepKeys[0];
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (type == EAP) {
                    throw new UnsupportedOperationException();
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // Disconnect, enable this entry with the others disabled, then reconnect, so the
                // device moves to the updated entry straight away.
                wifiManager.updateNetwork(config);
                wifiManager.disconnect();
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();

                // An existing entry was updated in place, so the save below is skipped whatever
                // the caller asked for.
                addConfig = false;
                break;
            }
        }
        if (!existing) {
            networkId = wifiManager.addNetwork(conf);
        }
        if (addConfig) {
            wifiManager.saveConfiguration();
        }
        return networkId;
    }

    /**
     * Does nothing when networkId is not among the saved configurations, or with Wi-Fi off, when
     * there is no list of them.
     */
    public static void connectToWifi(Context context, int networkId) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : list != null ? list : Collections.<WifiConfiguration>emptyList()) {
            if (config.networkId == networkId) {
                // enableNetwork with true disables every other saved entry, so the reconnect that
                // follows can only pick this one.
                wifiManager.disconnect();
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }

    /**
     * True only when the active network reports CONNECTED; no active network, or one that is still
     * connecting, gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        return netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * && binds tighter than ||, so this is true when the network of type conType is connected or,
     * failing that, when isWifiAPConnected is true.
     */
    public static boolean isConnected(Context context, int conType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getNetworkInfo(conType);
        return netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED || isWifiAPConnected(context);
    }

    //Gets the state of Wi-Fi AP
    private static int getWifiAPState(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int state = WIFI_STATE_UNKNOWN;
        // getWifiApState is not public API, so it is looked up by name; if the lookup or the call
        // throws, state stays -1.
        try {
            Method getWifiApStateMethod = mWifiManager.getClass().getMethod("getWifiApState");
            state = (Integer) getWifiApStateMethod.invoke(mWifiManager);
        } catch (Exception e) {
        }
        Log.d("NetUtil", "getWifiAPState.state = " + state);
        return state;
    }

    /**
     * Each getWifiAPState call repeats the reflective lookup, up to four times per check. Returns
     * true for state 13 or 12 and also for 3 or 2; any other value, including -1 after a failed
     * lookup, gives false.
     */
    public static boolean isWifiAPConnected(Context context) {
        if (getWifiAPState(context) == WIFI_AP_STATE_ENABLED || getWifiAPState(context) == WIFI_AP_STATE_ENABLING || getWifiAPState(context) == WIFI_STATE_ENABLED || getWifiAPState(context) == WIFI_STATE_ENABLING) {
            return true;
        }
        return false;
    }

    /**
     * Направляет запросы к указанному хосту через мобильную сеть TYPE_MOBILE_HIPRI.
     * <p/>
     * !!! ОБРАТИТЕ ВНИМАНИЕ !!!: этот метод сработает только в том случае, если у вас
     * РАЗРЕШЕНИЕ permission.CHANGE_NETWORK_STATE
     */
    public boolean forceMobileConnectionForAddress(Context context, String destinationHost) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            Log.d(getClass().getSimpleName(), "ConnectivityManager is null, cannot try to force a mobile connection");
            return false;
        }

        //
        // ----- Проверяем, уже ли существуют подключенная мобильная сеть
        //
        {
            // A device without a mobile radio or the HIPRI type has no such network to force.
            NetworkInfo hipri = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
            if (null == hipri) {
                return false;
            }
            NetworkInfo.State state = hipri.getState();
            Log.d(getClass().getSimpleName(), "TYPE_MOBILE_HIPRI network state: " + state);

            /**
             * Если состояние .CONNECTED ИЛИ .CONNECTING, вернуть true
             */
            if ((state.compareTo(NetworkInfo.State.CONNECTED) == 0) || (state.compareTo(NetworkInfo.State.CONNECTING) == 0)) {
                return true;
            }
        }

        //
        // ------ Пытается создать соединение
        //
        {
            // "enableHIPRI" on TYPE_MOBILE asks for the high-priority mobile feature; any result
            // other than -1 or 0 falls through to the routing step below.
            int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            Log.d(getClass().getSimpleName(), "startUsingNetworkFeature for enableHIPRI result: " + resultInt);

            /**
             * «0» означает, что дополнительные настройки не нужны.
             * <p/>
             * символ -1 обозначает ошибку.
             */
            if (-1 == resultInt) {
                Log.e(getClass().getSimpleName(), "Wrong result of startUsingNetworkFeature, maybe problems");
                return false;
            }

            if (0 == resultInt) {
                Log.d(getClass().getSimpleName(), "No need to perform additional network settings");
                return true;
            }
        }

        //
        // ------- Указываем для подключения маршрута
        //
        {
            String extractedUrl = extractAddressFromUrl(destinationHost);
            Log.d(getClass().getSimpleName(), "Source address: " + destinationHost);
            Log.d(getClass().getSimpleName(), "Destination host address to route: " + extractedUrl);

            // When the reduction leaves nothing, as with "://host" (the colon at index 0 cuts
            // everything), the raw argument is resolved instead.
            if (TextUtils.isEmpty(extractedUrl)) {
                extractedUrl = destinationHost;
            }

            int hostAddress = lookupHost(extractedUrl);

            /**
             * Метод преобразования возвращает результат равный -1 в случае ошибки.
             */
            if (-1 != hostAddress) {
                // wait up to 30 seconds for the HIPRI network to connect
                int counter = 0;
                // Polls the HIPRI state once a second, up to 30 times, and leaves the loop as soon
                // as the state is CONNECTED. An interrupt during the sleep skips to break, so the
                // route is then requested whatever the state.
                while (counter < 30) {
                    try {
                        NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
                        if (state.compareTo(NetworkInfo.State.CONNECTED) != 0) {
                            // 1.0 second
                            Thread.sleep(1 * 1000);
                            counter++;
                            continue;
                        }
                    } catch (InterruptedException e) {
                    }
                    break;
                }

                // Сейчас подключаемся к требуемому хосту
                boolean resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
                Log.d(getClass().getSimpleName(), "requestRouteToHost result: " + resultBool);

                if (!resultBool) {
                    Log.e(getClass().getSimpleName(), "Wrong requestRouteToHost result: expected true, but was false");
                }

                return resultBool;
            } else {
                Log.e(getClass().getSimpleName(), "Wrong host address transformation, result was -1");
                return false;
            }
        }
    }

    //---------------------------------------------------- Routines

    public static String extractAddressFromUrl(String url) {
        // Cuts the scheme, then everything from the first ':', then the first '/', then the first
        // '?'. For example, "example.com/a?b=1" gives "example.com", and a string with none of
        // these is returned unchanged. Null input throws NullPointerException at the first
        // indexOf.
        String reducedUrl = url;

        // http[s]://www.domain.com:8080/dir1/dir2/file.ext?param1=value1&param2=value2
        // will be reduced to:
        // www.domain.com
        int doubleslash = reducedUrl.indexOf("://");
        // The > 0 test needs at least one character before the separator; a separator at index 0
        // is left in place, and the ':' step below then empties the string.
        if (doubleslash > 0) {
            reducedUrl = reducedUrl.substring(doubleslash + 3);
        }
        // at this point we have:
        // www.domain.com:8080/dir1/dir2/file.ext?param1=value1&param2=value2

        int port = reducedUrl.indexOf(':');
        if (port >= 0) {
            reducedUrl = reducedUrl.substring(0, port);
        }

        // for the case when the reducedUrl still contains a path
        int endport = reducedUrl.indexOf('/');
        if (endport >= 0) {
            reducedUrl = reducedUrl.substring(0, endport);
        }

        // for the case when the reducedUrl still contains parameters
        int endparam = reducedUrl.indexOf('?');
        if (endparam >= 0) {
            reducedUrl = reducedUrl.substring(0, endparam);
        }

        return reducedUrl;
    }

    private static int lookupHost(String hostname) {
        InetAddress inetAddress;

        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }

        byte[] addrBytes;
        int addr;

        addrBytes = inetAddress.getAddress();

        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);

        return addr;

    }
}
