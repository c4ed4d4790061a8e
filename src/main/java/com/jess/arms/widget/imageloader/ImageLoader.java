package com.jess.arms.widget.imageloader;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app-wide image loader handed out by the AppComponent.
 */
@Singleton
public class ImageLoader {

    @Inject
    public ImageLoader() {
    }
}
