/*
 * Hosts an editable panorama page loaded from the "link" extra and lets the user set its start
 * point or generate its cover through the page's own JavaScript. The WebViewClient writes the
 * login token into the page's localStorage on the first page load, then reloads once so the page
 * starts with it. A LocalJsInterface built with this activity as callback lets the page report
 * back, hiding the cover image when the panorama is ready and placing phone calls. Each edit
 * button sets result code 1053, and onDestroy tears the WebView down and wipes web storage.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.custom.PanoramaX5WebView;
import com.lorrabex.scan.mvp.ui.activity.WebViewActivity;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.base.LocalJsInterface;
import com.lorrabex.scan.utils.ToolUtils;

public class ProjectEditStartPointActivity extends BaseActivity implements LocalJsInterface.JsCallback {

    @BindView(R.id.web_view_panorama)
    PanoramaX5WebView mWebView;

    @BindView(R.id.iv_cover)
    ImageView ivCover;

    /**
     * Set without data and without finishing, so it only tells the caller that an edit was
     * requested.
     */
    public static final int START_POINT_EDIT_RESULT_CODE = 1053;

    /**
     * Guards the token injection so it runs on the first finished page only.
     */
    private boolean mHasSetLocalStorage;

    @Override
    public void initFragment() {
        // The WebView is configured before loadUrl; otherwise the first page would finish without
        // the client that injects the token.
        initWebView();
        String link = getIntent().getStringExtra("link");
        if (!TextUtils.isEmpty(link)) {
            mWebView.loadUrl(link);
        }
    }

    private void initWebView() {
        LocalJsInterface localJsInterface = new LocalJsInterface(this);
        // Exposed to the page under the name LocalJsInterface; the interface was built with this
        // activity as its callback.
        mWebView.addJavascriptInterface(localJsInterface, "LocalJsInterface");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(ProjectEditStartPointActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Without the flag, the reload below would finish again and repeat the injection
                // endlessly. For example, the first finish writes both keys and reloads, and the
                // second finish finds the flag set and takes the else branch.
                if (!mHasSetLocalStorage) {
                    // Store the login token in the page's localStorage once, then reload
                    mHasSetLocalStorage = true;
                    // Both localStorage keys receive the same token value.
                    String setTokenJs = "window.localStorage.setItem('" + AlpcerLoginManager.ALPCER_TOKEN_HEADER + "','" + AlpcerLoginManager.getInstance().getToken() + "');";
                    view.evaluateJavascript(setTokenJs, null);
                    String setGeneralTokenJs = "window.localStorage.setItem('" + AlpcerLoginManager.ALPCER_GENERAL_TOKEN_HEADER + "','" + AlpcerLoginManager.getInstance().getToken() + "');";
                    view.evaluateJavascript(setGeneralTokenJs, null);
                    view.reload();
                } else {
                    // Reads the stored token back; the callback discards the value.
                    String js = "window.localStorage.getItem('" + AlpcerLoginManager.ALPCER_GENERAL_TOKEN_HEADER + "');";
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page is not held by the dialog: result.confirm() runs right away, so alert()
                // returns before the user presses the button.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .setCancelable(false)
                        .show();
                result.confirm();
                return true;
            }
        });
    }

    @OnClick({R.id.btn_back, R.id.tv_set_start_point, R.id.tv_generate_cover})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_generate_cover:
                // The result is marked as soon as the call is sent; the page's outcome is not
                // awaited.
                mWebView.evaluateJavascript("javascript:appGenerateCover()", null);
                setResult(START_POINT_EDIT_RESULT_CODE);
                break;
            case R.id.tv_set_start_point:
                mWebView.evaluateJavascript("javascript:appSetStartPoint()", null);
                setResult(START_POINT_EDIT_RESULT_CODE);
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The view is detached from its parent before being stopped and destroyed, and the
            // field is nulled afterwards.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // Clears storage for all origins, including the token injected on the first load.
        WebStorage.getInstance().deleteAllData(); //清空所有storage
        super.onDestroy();
    }


    @Override
    public void monitorPasteboard(String text) {

    }

    @Override
    public void onPanoramaLoadFinished() {
        // Posted to the UI thread, since the page's calls may arrive on another thread and views
        // may only change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivCover.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void callPhone(String phone) {
        // A null number is ignored rather than passed to ToolUtils.callPhone.
        if (phone != null) {
            ToolUtils.callPhone(this, phone);
        }
    }

    @Override
    public void callTaobao(String url) {

    }

    @Override
    public int gerResId() {
        return R.layout.activity_projecteditstartpoint;
    }

    @Override
    public BasePresenter setPresenter() {
        return null;
    }
}
