// Stand-in for the AutoLayout library's ScreenUtils (com.zhy.autolayout.utils), which no registry
// serves here: only the members this app calls.
package com.zhy.autolayout.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns a new array {width, height} in pixels of the whole display. Unless useDeviceSize is
     * true, the status bar height is taken off the height.
     */
    public static int[] getScreenSize(Context context, boolean useDeviceSize) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int[] size = new int[]{metrics.widthPixels, metrics.heightPixels};
        if (!useDeviceSize) {
            size[1] -= getStatusBarHeight(context);
        }
        return size;
    }

    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
