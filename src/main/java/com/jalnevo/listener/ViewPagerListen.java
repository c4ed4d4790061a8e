/*
 * Warns when the second page of a ViewPager is selected while the Wi-Fi checks fail. It keeps a
 * Context for those checks and a View to anchor a short Snackbar.
 */
package com.jalnevo.listener;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.lorrabex.scan.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jess.arms.utils.WifiUtils;

public class ViewPagerListen implements ViewPager.OnPageChangeListener {
    private Context context;
    private View view;

    public ViewPagerListen(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            // The single & evaluates both WifiUtils checks. The warning shows unless Wi-Fi is open
            // and isTheta also holds.
            if (!(WifiUtils.isWiFiOpen(context) & WifiUtils.isTheta(context))) {
                Snackbar.make(view, R.string.connection_wifi_first, BaseTransientBottomBar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
