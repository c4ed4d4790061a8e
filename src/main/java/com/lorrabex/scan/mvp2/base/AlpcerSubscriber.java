package com.lorrabex.scan.mvp2.base;

import android.content.Context;
import android.widget.Toast;

import com.lorrabex.scan.utils.ToolUtils;

import java.io.IOException;

import io.reactivex.observers.DisposableObserver;
import retrofit2.HttpException;

/**
 * Passes a request's result to the listener. A failed request (no connection, an HTTP error, an
 * unreadable reply) hides the loading indicator and is shown to the user before the listener hears it.
 */
public class AlpcerSubscriber<T> extends DisposableObserver<T> {

    private final AlpcerNetListener<T> mListener;
    private final Context mContext;

    public AlpcerSubscriber(AlpcerNetListener<T> listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    @Override
    public void onNext(T t) {
        mListener.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        ToolUtils.hideLoadingCanCancel();
        if (mContext != null) {
            Toast.makeText(mContext, errorText(e), Toast.LENGTH_SHORT).show();
        }
        mListener.onError(e);
    }

    @Override
    public void onComplete() {
    }

    private static String errorText(Throwable e) {
        if (e instanceof HttpException) {
            return "服务器错误（" + ((HttpException) e).code() + "）";
        }
        if (e instanceof IOException) {
            return "网络连接失败，请稍后重试";
        }
        return "请求失败：" + e.getMessage();
    }
}
