/*
 * Stand-in for the ImageSelector picker library (com.zachary.imageselector), which no registry serves
 * here: only the members this app calls. start(...) opens ImageSelectorActivity, a plain picker over the
 * image files in the device's shared Pictures and DCIM folders, which returns the chosen paths as the
 * ArrayList<String> extra "select_result". It has no camera entry, preview or original-size switch.
 */
package com.zachary.imageselector.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zachary.imageselector.ImageSelectorActivity;

public class ImageSelector {

    public static final String SELECT_RESULT = "select_result";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean single;
        private int maxSelectCount;

        public Builder useCamera(boolean useCamera) {
            return this;
        }

        public Builder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        public Builder canPreview(boolean canPreview) {
            return this;
        }

        public Builder canChangeOriginalDrawing(boolean canChange) {
            return this;
        }

        public Builder setOriginalDrawing(boolean original) {
            return this;
        }

        public Builder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(intent(activity), requestCode);
        }

        public void start(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent(fragment.requireContext()), requestCode);
        }

        private Intent intent(Context context) {
            return new Intent(context, ImageSelectorActivity.class)
                    .putExtra(ImageSelectorActivity.EXTRA_SINGLE, single)
                    .putExtra(ImageSelectorActivity.EXTRA_MAX, maxSelectCount);
        }
    }
}
