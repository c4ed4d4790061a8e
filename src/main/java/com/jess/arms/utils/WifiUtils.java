package com.jess.arms.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Static Wi-Fi checks.
 */
public class WifiUtils {

    private WifiUtils() {
    }

    public static boolean isWiFiOpen(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * True when the connected Wi-Fi network is a THETA camera, whose SSIDs start with "THETA".
     */
    public static boolean isTheta(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return false;
        }
        // getSSID() wraps a UTF-8 name in double quotes.
        String ssid = wifiInfo.getSSID().replace("\"", "");
        return ssid.startsWith("THETA");
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
