package com.jess.arms.mvp;

public interface IPresenter {

    /**
     * Called by the owning screen when it is destroyed.
     */
    void onDestroy();
}
