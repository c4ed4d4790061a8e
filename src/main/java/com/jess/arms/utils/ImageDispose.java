package com.jess.arms.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Static bitmap helpers. Every method returns a new bitmap and leaves its argument unchanged.
 */
public class ImageDispose {
    /**
     * Longest side, in pixels, of a bitmap that getDiskBitmap samples down.
     */
    private static final int MAX_SIDE = 4096;

    private ImageDispose() {
    }

    /**
     * Decodes the file at path, or returns null when it cannot be decoded. With sampleDown the
     * file is decoded at 1/2, 1/4, ... of its size until its longest side is at most 4096 pixels.
     */
    public static Bitmap getDiskBitmap(String path, boolean sampleDown) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sampleDown) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int longestSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            while (longestSide / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the bitmap scaled to exactly width x height pixels, with filtering.
     */
    public static Bitmap changeBitmapSize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Colourises the bitmap: each pixel's brightness is mapped onto the colour (red, green, blue),
     * each 0-255, and its alpha is kept, so (0, 0, 255) gives a blue shading of the image.
     */
    public static Bitmap handleImage(Bitmap bitmap, int red, int green, int blue) {
        float r = clamp(red) / 255f;
        float g = clamp(green) / 255f;
        float b = clamp(blue) / 255f;
        // Brightness uses the usual luma weights 0.299, 0.587 and 0.114.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                0.299f * r, 0.587f * r, 0.114f * r, 0, 0,
                0.299f * g, 0.587f * g, 0.114f * g, 0, 0,
                0.299f * b, 0.587f * b, 0.114f * b, 0, 0,
                0, 0, 0, 1, 0
        });
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        return drawWith(bitmap, paint);
    }

    /**
     * Returns a copy in which every pixel takes the colour argb, keeping the shape of the original
     * (PorterDuff SRC_IN).
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int argb) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
        return drawWith(bitmap, paint);
    }

    private static Bitmap drawWith(Bitmap bitmap, Paint paint) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
