package com.lorrabex.scan.mvp2.base;

import android.webkit.JavascriptInterface;

/**
 * The object a page reaches as window.LocalJsInterface; each call is passed on to the screen's JsCallback.
 * The page calls it on the WebView's JavaScript thread, not on the UI thread.
 */
public class LocalJsInterface {

    public interface JsCallback {

        void monitorPasteboard(String text);

        void onPanoramaLoadFinished();

        void callPhone(String phone);

        void callTaobao(String url);
    }

    private final JsCallback mCallback;

    public LocalJsInterface(JsCallback callback) {
        mCallback = callback;
    }

    @JavascriptInterface
    public void monitorPasteboard(String text) {
        mCallback.monitorPasteboard(text);
    }

    @JavascriptInterface
    public void onPanoramaLoadFinished() {
        mCallback.onPanoramaLoadFinished();
    }

    @JavascriptInterface
    public void callPhone(String phone) {
        mCallback.callPhone(phone);
    }

    @JavascriptInterface
    public void callTaobao(String url) {
        mCallback.callTaobao(url);
    }
}
