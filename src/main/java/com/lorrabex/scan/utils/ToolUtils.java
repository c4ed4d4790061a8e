package com.lorrabex.scan.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ToolUtils {

    private static final long CLICK_INTERVAL = 500;
    private static long sLastClickTime;
    private static ProgressDialog sLoading;

    /**
     * Double-tap guard: true when the previous click was less than half a second ago.
     */
    public static boolean isInvalidClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClickTime < CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * A cancellable loading dialog; one at a time.
     */
    public static void showLoadingCanCancel(Context context) {
        hideLoadingCanCancel();
        sLoading = new ProgressDialog(context);
        sLoading.setMessage("加载中...");
        sLoading.setCancelable(true);
        sLoading.setCanceledOnTouchOutside(false);
        sLoading.show();
    }

    public static void hideLoadingCanCancel() {
        if (sLoading != null) {
            if (sLoading.isShowing()) {
                try {
                    sLoading.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // its window is already gone with its Activity
                }
            }
            sLoading = null;
        }
    }
}
