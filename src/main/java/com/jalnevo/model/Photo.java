package com.jalnevo.model;

import android.graphics.Bitmap;

/**
 * A panorama photo shown by GLPhotoView: the bitmap whose width spans 360 degrees of heading and
 * whose height spans 180 degrees from straight up to straight down (equirectangular).
 */
public class Photo {
    private final Bitmap mPhoto;

    public Photo(Bitmap photo) {
        mPhoto = photo;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }
}
