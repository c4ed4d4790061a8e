package com.lorrabex.scan.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorrabex.scan.R;

/**
 * The app's shared dialogs.
 */
public class AlpcerDialogs {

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
}
