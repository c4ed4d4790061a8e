package com.lorrabex.scan.mvp2.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter<V> implements IPresenter {

    protected V mView;
    protected Context mContext;
    protected CompositeDisposable mSubscription = new CompositeDisposable();

    public BasePresenter(V view) {
        this.mView = view;
        this.mContext = view instanceof Fragment ? ((Fragment) view).getActivity() : (Context) view;
    }

    @Override
    public void onDestroy() {
        mSubscription.clear();
    }
}
