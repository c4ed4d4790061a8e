/*
 * Static helpers for an activity's status bar, a network check that toasts when offline, a tap
 * debounce, one shared cancellable loading dialog, and opening the dialler. The debounce time and
 * the dialog live in static fields that every caller shares. showLoadingCanCancel creates the
 * dialog and hideLoadingCanCancel tears it down; the show path also calls the hide path before
 * making a new dialog.
 */
package com.lorrabex.scan.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ToolUtils {

    private static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Starting one interval in the past makes the first call's elapsed time at least 500, because
     * elapsedRealtime is never negative, so the first tap always counts.
     */
    private static long sLastClickTime = -MIN_CLICK_INTERVAL;
    private static ProgressDialog sLoading;
    /**
     * The context the showing dialog was made for. It is compared by identity, so a second show
     * for the same screen is skipped.
     */
    private static Context sLoadingOwner;

    /** White status bar with dark icons. */
    public static void statusBarColor(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // OR-ing keeps the flags already set on the decor view. The light-status-bar flag
            // needs API 23, hence the version check.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** True when a network is connected; otherwise tells the user and returns false. */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(context, "网络不可用，请检查网络连接", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * A guard against a repeated tap: true when this click comes within MIN_CLICK_INTERVAL ms of the last one.
     */
    public static boolean isInvalidClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - sLastClickTime;
        // Only an accepted click updates the stored time. For example, with the last accepted tap
        // at 1000, a tap at 1300 is rejected and the time stays 1000, so a tap at 1500 passes. A
        // negative elapsed time is not treated as a repeat.
        if (elapsed >= 0 && elapsed < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /** A loading dialog the user can cancel with back; shown once per screen until hidden. */
    public static void showLoadingCanCancel(Context context) {
        if (sLoading != null && sLoading.isShowing() && sLoadingOwner == context) {
            return;
        }
        // Any dialog for another context is dismissed first, so at most one is held.
        hideLoadingCanCancel();
        // A dialog can't be shown on a finishing activity; the fields were already cleared by the
        // hide call.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        sLoading = new ProgressDialog(context);
        sLoading.setMessage("加载中…");
        sLoading.setCancelable(true);
        // Back cancels but a tap outside does not. A cancel by back leaves sLoading set but not
        // showing, so the next show replaces it.
        sLoading.setCanceledOnTouchOutside(false);
        sLoading.show();
        sLoadingOwner = context;
    }

    public static void hideLoadingCanCancel() {
        if (sLoading != null && sLoading.isShowing()) {
            sLoading.dismiss();
        }
        // Cleared even when the dialog was not showing, which also drops the reference to the
        // owner context.
        sLoading = null;
        sLoadingOwner = null;
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
