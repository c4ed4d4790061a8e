package com.lorrabex.scan.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorrabex.scan.R;

/**
 * The app's shared dialogs.
 */
public class AlpcerDialogs {

    private static AlertDialog sConfirmDialog;

    private AlpcerDialogs() {
    }

    /**
     * Hears a text input dialog: the typed text on the first button, onCancel on the second.
     */
    public interface OnTextInputtedFullListener {
        void onTextInputted(String textInputted);

        void onCancel();
    }

    /**
     * Shows a dialog with one text field holding text (hint shown when empty). The first button
     * (posText, or "确定" when null) hands the typed text to listener.onTextInputted, the second
     * (negText) calls listener.onCancel; either closes the dialog.
     */
    public static void showTextInputDialog(Context context, String title, String text, String hint,
                                           String posText, String negText,
                                           OnTextInputtedFullListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_input, null);
        EditText input = view.findViewById(R.id.et_input);
        input.setText(text);
        input.setHint(hint);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(posText != null ? posText : "确定",
                        (dialog, which) -> listener.onTextInputted(input.getText().toString()))
                .setNegativeButton(negText, (dialog, which) -> listener.onCancel())
                .show();
    }

    /**
     * Hears an item bottom sheet: the tapped item's position, or onCancel when it was closed without one.
     */
    public interface ItemClickCallback {
        void onItemClick(int pos);

        void onCancel();
    }

    /**
     * Shows the items in a list at the bottom of the screen with a cancel button (cancelText, or "取消"
     * when null); tapping an item closes it and reports the item's position.
     */
    public static void showItemBottomSheet(Context context, String title, String cancelText,
                                           ItemClickCallback callback, String... items) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, (d, which) -> callback.onItemClick(which))
                .setNegativeButton(cancelText != null ? cancelText : "取消", (d, which) -> d.cancel())
                .setOnCancelListener(d -> callback.onCancel())
                .create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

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
