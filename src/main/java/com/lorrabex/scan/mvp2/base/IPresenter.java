package com.lorrabex.scan.mvp2.base;

public interface IPresenter {

    /**
     * Called by the screen that owns the presenter when it is destroyed.
     */
    void onDestroy();
}
