package com.lorrabex.scan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

public class ToolUtils {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long sLastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * A guard against a repeated tap: true when this click comes within MIN_CLICK_INTERVAL ms of the last one.
     */
    public static boolean isInvalidClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - sLastClickTime;
        if (elapsed >= 0 && elapsed < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
