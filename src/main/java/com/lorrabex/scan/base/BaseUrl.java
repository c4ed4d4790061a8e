package com.lorrabex.scan.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * The server's address, a setting: taken from the system property {@value #SERVER_PROPERTY} at start
 * (e.g. -Dalpcer.server=http://127.0.0.1:8090/) or set with {@link #setAlpcerUrl(String)}.
 */
public class BaseUrl {

    public static final String SERVER_PROPERTY = "alpcer.server";

    /**
     * Which network the app's connections go through: 1 is the phone's normal network; any other
     * value means they are bound to the camera's Wi-Fi (which has no internet).
     */
    public static int APP_STATUS = 1;

    private static String sAlpcerUrl = System.getProperty(SERVER_PROPERTY);

    /** The server's base URL, ending in "/". */
    public static String getAlpcerUrl() {
        if (sAlpcerUrl == null || sAlpcerUrl.isEmpty()) {
            throw new IllegalStateException("No server address: set -D" + SERVER_PROPERTY + " or BaseUrl.setAlpcerUrl");
        }
        return sAlpcerUrl.endsWith("/") ? sAlpcerUrl : sAlpcerUrl + "/";
    }

    public static void setAlpcerUrl(String url) {
        sAlpcerUrl = url;
    }

    /**
     * Unbinds the app from the camera's Wi-Fi so its connections go through the phone's normal
     * network again, and records that in APP_STATUS.
     */
    public static void changeNet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
        APP_STATUS = 1;
    }
}
