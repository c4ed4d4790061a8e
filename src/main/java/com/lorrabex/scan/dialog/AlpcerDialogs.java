package com.lorrabex.scan.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class AlpcerDialogs {

    private static AlertDialog sConfirmDialog;

    /**
     * A confirm dialog, one at a time: a new one replaces the one showing. Confirm runs onConfirm;
     * null button texts mean 确定 / 取消.
     */
    public static void showConfirmDialogSingleton(Context context, String message, String confirmText,
                                                  String cancelText, Runnable onConfirm) {
        if (sConfirmDialog != null && sConfirmDialog.isShowing()) {
            sConfirmDialog.dismiss();
        }
        sConfirmDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(confirmText == null ? "确定" : confirmText, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(cancelText == null ? "取消" : cancelText, null)
                .create();
        sConfirmDialog.setOnDismissListener(dialog -> {
            if (sConfirmDialog == dialog) {
                sConfirmDialog = null;
            }
        });
        sConfirmDialog.show();
    }
}
