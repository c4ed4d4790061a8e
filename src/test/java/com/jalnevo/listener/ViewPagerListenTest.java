/*
 * Robolectric test of ViewPagerListen's page-selected handling. It sets Wi-Fi states on the shadow
 * WifiManager, then counts the views on screen that show the connection_wifi_first text after each
 * page change.
 */
package com.jalnevo.listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrabex.scan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerListenTest {

    @Test
    public void cameraPageAsksForTheCameraWifiUnlessConnectedToIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout pager = new FrameLayout(activity);
        activity.setContentView(pager);
        ViewPagerListen listen = new ViewPagerListen(activity, pager);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set with its surrounding quotes, as WifiInfo reports it.
        shadowOf(info).setSSID("\"THETAYL00105377.OSC\"");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        // Selecting page 1 and then page 0 with Wi-Fi on and this SSID must show no message.
        listen.onPageSelected(1);
        listen.onPageSelected(0);
        assertEquals(0, countSnackbars(activity));

        shadowOf(info).setSSID("\"HomeNetwork\"");
        listen.onPageSelected(1);
        // Another SSID brings one message, and it is gone after five seconds of main-looper time.
        assertEquals(1, countSnackbars(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, countSnackbars(activity));

        shadowOf(info).setSSID("\"THETAYL00105377.OSC\"");
        // With Wi-Fi off, the message shows even for the first SSID.
        wifi.setWifiEnabled(false);
        listen.onPageSelected(1);
        assertEquals(1, countSnackbars(activity));
    }

    private static int countSnackbars(AppCompatActivity activity) {
        // Idling first runs posted work, so a message that was just shown is already in the view
        // tree.
        shadowOf(Looper.getMainLooper()).idle();
        return count(activity.getWindow().getDecorView(), activity.getString(R.string.connection_wifi_first));
    }

    private static int count(View view, String text) {
        // contentEquals compares the TextView's CharSequence, which may be a Spanned, with the
        // String. Each matching TextView adds one, and the sum over the whole tree is returned.
        int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return n;
    }
}
