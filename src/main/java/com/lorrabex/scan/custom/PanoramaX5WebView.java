package com.lorrabex.scan.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView that shows the panorama pages: JavaScript on (the screens call the page's functions and the
 * page calls back through a JS interface) and DOM storage on (the page reads the login token from localStorage).
 */
public class PanoramaX5WebView extends WebView {

    public PanoramaX5WebView(Context context) {
        super(context);
        initSettings();
    }

    public PanoramaX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
