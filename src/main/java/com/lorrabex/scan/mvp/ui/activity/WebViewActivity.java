/*
 * Shows the page named by the "url" extra in a WebView built in code, with JavaScript and DOM
 * storage on. No layout resource is used, and the WebView is destroyed with the activity.
 */
package com.lorrabex.scan.mvp.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;

/**
 * Shows the web page named by the "url" extra.
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    public void setupActivityComponent(AppComponent appComponent) {

    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        // The WebView is already the content view, so 0 is returned in place of a layout id.
        return 0;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("url");
        // Without the extra the page stays blank.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before the base teardown to release the WebView's resources.
        mWebView.destroy();
        super.onDestroy();
    }
}
