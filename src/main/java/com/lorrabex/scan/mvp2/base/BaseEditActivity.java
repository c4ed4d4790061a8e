/*
 * Checks each finger-down against the on-screen bounds of the focused text field before the touch
 * is handled normally.
 */
package com.lorrabex.scan.mvp2.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base of the form screens: touching outside the focused text field hides the soft keyboard.
 */
public abstract class BaseEditActivity<P extends IPresenter> extends BaseActivity<P> {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focus = getCurrentFocus();
            if (focus instanceof EditText) {
                Rect bounds = new Rect();
                // getGlobalVisibleRect gives screen coordinates, so the touch is tested with
                // getRawX/getRawY rather than the window-relative getX/getY. For example, a field
                // drawn at screen y 400 to 480 and a tap at raw y 900 hides the keyboard.
                focus.getGlobalVisibleRect(bounds);
                if (!bounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view that was touched. Focus
        // is not cleared, only the keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }
}
