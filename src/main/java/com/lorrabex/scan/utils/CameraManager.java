package com.lorrabex.scan.utils;

/**
 * The kind of camera the app works with: mode 0 is a THETA reached through the phone's hotspot,
 * mode 1 a THETA R.
 */
public class CameraManager {

    private static final CameraManager INSTANCE = new CameraManager();
    private int curMode = 0;

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public int getCurMode() {
        return curMode;
    }
}
