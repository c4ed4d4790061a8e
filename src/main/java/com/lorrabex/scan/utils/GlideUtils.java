/*
 * Wraps Glide loads into an ImageView, each showing the placeholder drawable until the image
 * arrives. The NoCache variants skip the memory and disk caches, so a changed image at the same
 * URL is fetched again.
 */
package com.lorrabex.scan.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorrabex.scan.R;

public class GlideUtils {

    public static void loadImageView(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).placeholder(R.drawable.placeholder_image).into(imageView);
    }

    public static void loadImageViewNoCache(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).placeholder(R.drawable.placeholder_image)
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    public static void loadImageViewSizeNoCache(Context context, String url, int width, int height, ImageView imageView) {
        // override decodes the image at width by height pixels instead of the view's size.
        Glide.with(context).load(url).placeholder(R.drawable.placeholder_image).override(width, height)
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }
}
