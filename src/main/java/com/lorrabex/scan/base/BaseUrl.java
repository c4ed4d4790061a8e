package com.lorrabex.scan.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class BaseUrl {
    /**
     * Which network the app's connections go through: 1 is the phone's normal network; any other
     * value means they are bound to the camera's Wi-Fi (which has no internet).
     */
    public static int APP_STATUS = 1;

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
