/*
 * Base presenter holding a model and a view. It collects the Rx subscriptions it starts so that
 * onDestroy can cancel them and then release the model and the view.
 */
package com.jess.arms.mvp;

import android.app.Activity;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BasePresenter<M extends IModel, V extends IView> implements IPresenter {

    protected M mModel;
    protected V mRootView;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public BasePresenter(M model, V rootView) {
        this.mModel = model;
        this.mRootView = rootView;
    }

    public void addDispose(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    /**
     * Tells the user why a request failed and returns that text.
     */
    public String throwableStr(Activity activity, Throwable throwable) {
        // Falls back to the exception's class name, for example "SocketTimeoutException", when the
        // exception has no message.
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
        // Posted to the UI thread so that it can be called from an Rx callback on any thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        return message;
    }

    @Override
    public void onDestroy() {
        // Disposes every added subscription first, so that none of them runs on after the view is
        // released below.
        mCompositeDisposable.clear();
        if (mModel != null) {
            mModel.onDestroy();
        }
        mModel = null;
        mRootView = null;
    }
}
