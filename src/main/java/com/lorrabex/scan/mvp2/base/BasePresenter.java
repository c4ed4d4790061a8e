/*
 * Holds the view, a Context for toasts and dialogs, and one CompositeDisposable that subclasses
 * add each request to. onDestroy clears it, so pending requests are disposed and their results no
 * longer reach mView.
 */
package com.lorrabex.scan.mvp2.base;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.utils.ToolUtils;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter<V> implements IPresenter {

    protected V mView;
    protected Context mContext;
    protected CompositeDisposable mSubscription = new CompositeDisposable();

    public BasePresenter(V view) {
        this.mView = view;
        // A Fragment view yields its host activity, which is null if the fragment is not attached
        // yet. Any other view must itself be a Context, or the cast throws ClassCastException.
        this.mContext = view instanceof Fragment ? ((Fragment) view).getActivity() : (Context) view;
    }

    /** A response with a non-zero code: hides the loading and shows the server's message. */
    protected void refused(BaseAlpcerResponse<?> response) {
        ToolUtils.hideLoadingCanCancel();
        Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // clear() disposes everything held but keeps the composite usable, so requests added
        // afterwards still run.
        mSubscription.clear();
    }
}
