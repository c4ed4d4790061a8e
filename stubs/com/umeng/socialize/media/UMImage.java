// Stand-in for the UMeng share SDK's UMImage (com.umeng.socialize.media), which can't be had here:
// an image given as a Bitmap or a URL, written to a file when it is shared.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UMImage {

    private final Bitmap bitmap;
    private final String url;

    public UMImage(Context context, String url) {
        this.bitmap = null;
        this.url = url;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.url = null;
    }

    /**
     * Writes the image into dir (the bitmap as JPEG, a URL's content as downloaded). Blocks: call it
     * off the main thread.
     */
    public File toFile(File dir) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap != null) {
                if (bitmap.isRecycled() || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    throw new IOException("cannot encode the image");
                }
            } else {
                if (url == null || url.isEmpty()) {
                    throw new IOException("no image to share");
                }
                try (InputStream in = new URL(url).openStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return file;
    }
}
