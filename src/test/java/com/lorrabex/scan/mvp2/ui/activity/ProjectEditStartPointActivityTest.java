/*
 * Checks the start-point editing screen, whose WebView shows the page from the "link" extra and
 * whose buttons call functions in that page through evaluated JavaScript. Before each test,
 * start() signs a user in and builds the screen, keeping the controller so the lifecycle can be
 * ended. One test drives the buttons, link handling, the JavaScript bridge, alerts and teardown.
 * The other checks that the saved token is written to the page's local storage once, followed by a
 * single reload.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.mvp.ui.activity.WebViewActivity;
import com.lorrabex.scan.mvp2.base.LocalJsInterface;
import com.lorrabex.scan.retrofit.response.PersonalInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProjectEditStartPointActivityTest {

    private static final String LINK = "https://pano.example/edit?id=9";

    private ActivityController<ProjectEditStartPointActivity> controller;
    private ProjectEditStartPointActivity activity;
    private WebView web;
    private ShadowWebView page;

    @Before
    public void start() {
        // The token saved here is the value the page's local storage is expected to receive in the
        // second test.
        AlpcerLoginManager.getInstance().saveLogin("tok-1", new PersonalInfoBean("Li", "13800000000"));
        controller = Robolectric.buildActivity(ProjectEditStartPointActivity.class, new Intent().putExtra("link", LINK)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view_panorama);
        page = shadowOf(web);
    }

    @Test
    public void editsStartPointThroughThePage() throws Exception {
        assertEquals(LINK, page.getLastLoadedUrl());

        activity.findViewById(R.id.tv_set_start_point).performClick();
        assertEquals("javascript:appSetStartPoint()", page.getLastEvaluatedJavascript());
        // The result code is already set right after the start point is set, while the screen
        // stays open.
        assertEquals(ProjectEditStartPointActivity.START_POINT_EDIT_RESULT_CODE, shadowOf(activity).getResultCode());
        // Idling lets the tap guard accept the next click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_generate_cover).performClick();
        assertEquals("javascript:appGenerateCover()", page.getLastEvaluatedJavascript());

        // Returning true means the WebView does not load the link itself; the screen opens it in
        // WebViewActivity instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://pano.example/help"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://pano.example/help", opened.getStringExtra("url"));

        // the page calls its bridge from the JavaScript thread
        LocalJsInterface bridge = (LocalJsInterface) page.getJavascriptInterface("LocalJsInterface");
        // Bridge calls arrive off the main thread and take effect through the main looper, so the
        // view and intent checks run only after it idles.
        Thread js = new Thread(() -> {
            bridge.onPanoramaLoadFinished();
            bridge.callPhone("10086");
        });
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.iv_cover).getVisibility());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        boolean[] confirmed = {false};
        // The JsResult's receiver records whether confirm() was called. True means the alert is
        // confirmed at once, while an AlertDialog is still shown.
        page.getWebChromeClient().onJsAlert(web, LINK, "saved", new JsResult(r -> confirmed[0] = r.getResult()));
        assertTrue(confirmed[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Ending the lifecycle must destroy the WebView and detach it from its parent.
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
        assertNull(web.getParent());
    }

    @Test
    public void tokenGoesIntoLocalStorageOnceThenReloads() {
        // The first finished load writes the token and then reloads the page exactly once.
        page.getWebViewClient().onPageFinished(web, LINK);
        assertEquals("window.localStorage.setItem('" + AlpcerLoginManager.ALPCER_GENERAL_TOKEN_HEADER + "','tok-1');",
                page.getLastEvaluatedJavascript());
        assertEquals(1, page.getReloadInvocations());

        // after the reload the token is only read back, and there is no second reload
        page.getWebViewClient().onPageFinished(web, LINK);
        assertEquals("window.localStorage.getItem('" + AlpcerLoginManager.ALPCER_GENERAL_TOKEN_HEADER + "');",
                page.getLastEvaluatedJavascript());
        assertEquals(1, page.getReloadInvocations());
    }
}
