package com.lorrabex.scan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrabex.scan.mvp.model.entity.DeviceInfo;

/**
 * The bound camera and the camera settings, kept in the app's preferences.
 */
public class DeviceUtils {

    private static final String PREFS = "device";
    private static final String KEY_THETA_USERNAME = "theta_username";
    private static final String KEY_THETA_IP = "theta_ip";
    private static final String KEY_THETA_MAC = "theta_mac";
    private static final String KEY_SHOW_LIVE = "show_live";

    private static DeviceUtils sInstance;
    private final SharedPreferences mPrefs;

    private DeviceUtils(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Called once by the Application. */
    public static synchronized void init(Context context) {
        sInstance = new DeviceUtils(context.getApplicationContext());
    }

    public static DeviceUtils getInstance() {
        return sInstance;
    }

    public boolean hasThetaDevice() {
        return mPrefs.contains(KEY_THETA_USERNAME);
    }

    /**
     * @return the bound camera, or null when none is bound
     */
    public DeviceInfo getThetaDevice() {
        if (!hasThetaDevice()) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.username = mPrefs.getString(KEY_THETA_USERNAME, null);
        info.ip = mPrefs.getString(KEY_THETA_IP, null);
        info.mac = mPrefs.getString(KEY_THETA_MAC, null);
        return info;
    }

    public void saveThetaDevice(DeviceInfo info) {
        mPrefs.edit()
                .putString(KEY_THETA_USERNAME, info.username)
                .putString(KEY_THETA_IP, info.ip)
                .putString(KEY_THETA_MAC, info.mac)
                .commit();
    }

    /**
     * Whether the shooting screen shows the camera's live preview; on until switched off.
     */
    public boolean isShowLive() {
        return mPrefs.getBoolean(KEY_SHOW_LIVE, true);
    }

    public void saveShowLive(boolean showLive) {
        mPrefs.edit().putBoolean(KEY_SHOW_LIVE, showLive).apply();
    }
}
