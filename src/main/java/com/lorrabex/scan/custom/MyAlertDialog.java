package com.lorrabex.scan.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's stock dialogs, created but not shown.
 */
public class MyAlertDialog {

    private MyAlertDialog() {
    }

    /**
     * A single-choice list of items with checkedItem marked; a pick goes to listener.
     */
    public static AlertDialog itemDialog(Context context, String[] items, int checkedItem,
                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, checkedItem, listener)
                .create();
    }

    /**
     * A spinner with message (none when null), in the given theme (0: the context's).
     */
    public static ProgressDialog progressDialog(Context context, int theme, String message) {
        ProgressDialog dialog = new ProgressDialog(context, theme);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (message != null) {
            dialog.setMessage(message);
        }
        return dialog;
    }
}
