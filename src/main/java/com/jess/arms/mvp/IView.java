/*
 * Screen operations a presenter may call: the loading indicator, messages, navigation and closing.
 */
package com.jess.arms.mvp;

import android.content.Intent;

public interface IView {

    void showLoading();

    void hideLoading();

    void showMessage(String message);

    void launchActivity(Intent intent);

    void killMyself();
}
