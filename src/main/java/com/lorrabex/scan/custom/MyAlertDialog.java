package com.lorrabex.scan.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialogs built the same way across the app. The callers show and dismiss them.
 */
public class MyAlertDialog {

    private MyAlertDialog() {
    }

    /**
     * A progress dialog of the given ProgressDialog style (0 is STYLE_SPINNER) with the message, or
     * without one when message is null.
     */
    public static ProgressDialog progressDialog(Context context, int style, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        if (message != null) {
            dialog.setMessage(message);
        }
        return dialog;
    }
}
