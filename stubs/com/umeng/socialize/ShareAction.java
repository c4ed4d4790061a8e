// Stand-in for the UMeng share SDK's ShareAction (com.umeng.socialize), which can't be had here:
// share() hands the image to Android's own share intent (ACTION_SEND, the image as a content stream
// from the app's FileProvider, aimed at the platform's app). It calls onStart, then onResult once the
// intent was started, or onError with the reason when the image can't be written or no app takes it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private UMImage image;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File file = image.toFile(new File(activity.getCacheDir(), "umeng_share"));
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".umeng.fileprovider", file);
                main.post(() -> send(uri));
            } catch (Exception e) {
                main.post(() -> error(e));
            }
        }).start();
    }

    private void send(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setPackage(platform.getAppPackage());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            error(new IllegalStateException("未安装" + platform.getAppName(), e));
            return;
        }
        if (listener != null) {
            listener.onResult(platform);
        }
    }

    private void error(Throwable throwable) {
        if (listener != null) {
            listener.onError(platform, throwable);
        }
    }
}
