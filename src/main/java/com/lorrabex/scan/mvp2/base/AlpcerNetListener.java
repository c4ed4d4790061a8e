package com.lorrabex.scan.mvp2.base;

/**
 * What a caller does with a request's result; AlpcerSubscriber has already shown an error to the user
 * and hidden the loading indicator when onError is called.
 */
public interface AlpcerNetListener<T> {

    void onNext(T t);

    void onError(Throwable e);
}
