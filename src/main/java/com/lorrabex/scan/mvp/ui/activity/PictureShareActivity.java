/*
 * Shows a picture and lets the user save it to the public Pictures folder or pass it to the share
 * SDK for the WEIXIN and WEIXIN_CIRCLE platforms. Callers either hand over raw bytes through the
 * static slot set by share(Context, byte[]) or put a "url" extra on the Intent. initData decodes
 * the bytes into mBitmap, or lets Glide load the URL into the view. Later saves and shares use
 * mBitmap when decoding produced one and fall back to mUrl otherwise. Background saves are RxJava
 * chains kept in mDisposables, and mSharing lets onResume close the screen after a share hands
 * control to another app.
 */
package com.lorrabex.scan.mvp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lorrabex.scan.R;
import com.lorrabex.scan.dialog.AlpcerDialogs;
import com.lorrabex.scan.utils.FileUtils;
import com.lorrabex.scan.utils.ToolUtils;
import com.lorrabex.scan.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 图片分享
 */

public class PictureShareActivity extends BaseActivity {

    @BindView(R.id.iv_image)
    ImageView ivImage;

    /**
     * Holds the save chains so onDestroy can stop them; it is set to null there, so nothing may be
     * added after destroy.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * The decoded picture when bytes were handed over. It stays null in the URL case because Glide
     * puts its image straight into the view, and that null is what routes saving to the download
     * path.
     */
    private Bitmap mBitmap;

    private String mUrl;
    /**
     * True from the share SDK's onStart until a result, error or cancel callback arrives; onResume
     * uses it to notice that the user came back while a share was still pending.
     */
    private boolean mSharing;
    /**
     * Handoff slot for share(): the bytes are not put in the Intent, so initData reads them from
     * here. It is static, so every instance sees the last value set, until the screen closes.
     */
    public static byte[] data;

    /**
     * The bytes are stored before the screen starts. The Intent carries no extra, so this path
     * never sets mUrl.
     */
    public static void share(Context context, byte[] data) {
        PictureShareActivity.data = data;
        context.startActivity(new Intent(context, PictureShareActivity.class));
    }

    @Override
    public void setupActivityComponent(AppComponent appComponent) {

    }

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_pictureshare;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Bytes win over the URL: if both are present, only the bytes are shown and only mBitmap
        // is set.
        mUrl = getIntent().getStringExtra("url");
        if (data != null) {
            getBitmap(data);
        } else if (!TextUtils.isEmpty(mUrl)){
            // Memory and disk caches are skipped, so each open fetches the image again, and saving
            // later downloads it once more through saveImageFromUrl.
            Glide.with(this).load(mUrl).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivImage);
        }
    }

    @OnClick({R.id.mask,
            R.id.tv_cancel,
            R.id.tv_save,
            R.id.tv_wechat,
            R.id.tv_wechat_circle,
            R.id.tv_qq,
            R.id.tv_qzone})
    public void onClick(View view) {
        // Drops rapid repeat taps, so a double tap cannot start two saves or two shares.
        if (ToolUtils.isInvalidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.mask:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_save:
                // Saving writes to shared external storage, so the STORAGE permission group is
                // requested first; the outcome arrives later in the callback, not before request()
                // returns.
                PermissionUtils.permission("STORAGE")
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                // Without a decoded bitmap the image must be fetched from mUrl,
                                // which needs a network; with one, it is written straight from
                                // memory.
                                if (mBitmap == null) {
                                    if (Util.checkNetwork(PictureShareActivity.this)) {
                                        saveImageFromUrl();
                                    } else {
                                        ToastUtils.showShort("网络连接超时");
                                    }
                                } else {
                                    saveImage(mBitmap);
                                }
                            }

                            @Override
                            public void onDenied() {
                                // Offers to open the app's system settings page, since a denied
                                // permission can then only be granted there.
                                AlpcerDialogs.showConfirmDialogSingleton(PictureShareActivity.this, "权限被拒绝，是否前往设置打开权限？",
                                        null, null, PermissionUtils::launchAppDetailsSettings);
                            }
                        })
                        .request();
                break;
            case R.id.tv_wechat:
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.tv_wechat_circle:
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            default:
                break;
        }

    }

    private void getBitmap(byte[] data) {
        if (data == null) { // 避免空指针异常
            return;
        }
        // decodeByteArray returns null when the bytes are not a picture; the view is then left
        // empty and mBitmap stays null, so save and share fall back to mUrl.
        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mBitmap != null) {
            ivImage.setImageBitmap(mBitmap);
        }
    }

    private void share(SHARE_MEDIA media) {
        if(media == null){
            return;
        }
        // The listener drives the loading dialog and mSharing. A result or a cancel closes the
        // screen, while an error shows the throwable's message and keeps the screen open for
        // another try.
        ShareAction action = new ShareAction(this)
                .setPlatform(media)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        ToolUtils.showLoadingCanCancel(PictureShareActivity.this);
                        mSharing = true;
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        ToolUtils.hideLoadingCanCancel();
                        mSharing = false;
                        finish();
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        ToolUtils.hideLoadingCanCancel();
                        mSharing = false;
                        if (throwable != null) {
                            ToastUtils.showShort(throwable.getMessage());
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        ToolUtils.hideLoadingCanCancel();
                        mSharing = false;
                        finish();
                    }
                });
        // A decoded bitmap is shared as it is; otherwise the share SDK is given mUrl to fetch the
        // image itself.
        action.withMedia(mBitmap == null ? new UMImage(this, mUrl) : new UMImage(this, mBitmap))
                .share();
    }

    private void saveImage(final Bitmap bitmap) {
        // 保存图片
        ToolUtils.showLoadingCanCancel(this);
        // Compression and file writing run on the io scheduler, and the result is handled on the
        // main thread. The chain emits the file's Uri on success and the Integer 0 as a failure
        // marker, so the subscriber tells the two cases apart with instanceof instead of an error
        // path.
        mDisposables.add(Observable.create(emitter -> {
            File file = getSaveFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // JPEG at quality 100 gives the least loss, whatever format the bytes arrived in.
                boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                if (compress) {
                    emitter.onNext(Uri.fromFile(file));
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            emitter.onNext(0);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
            ToolUtils.hideLoadingCanCancel();
            if (o instanceof Uri) {
                // Asks the media scanner to index the new file so it shows up in gallery apps.
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, (Uri) o));
                ToastUtils.showShort("保存成功");
                finish();
            } else {
                ToastUtils.showShort("保存图片失败");
            }
        }));
    }

    /**
     * 从URL下载图片至相册
     */
    private void saveImageFromUrl() {
        ToolUtils.showLoadingCanCancel(this);
        mDisposables.add(Observable.create(emitter -> {
            try {
                // get() blocks until Glide has the original-size file in its cache, which is why
                // this runs on the io scheduler; any failure, including the copy, goes to onError
                // and its message is shown in a toast.
                File file = Glide.with(this).load(mUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                File saveFile = getSaveFile();
                FileUtils.copy(file, saveFile);
                emitter.onNext(Uri.fromFile(saveFile));
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
            // Every item here is a Uri, so success always ends with the toast and finish().
            if (o instanceof Uri) {
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, (Uri) o));
            }
            ToolUtils.hideLoadingCanCancel();
            ToastUtils.showShort("保存成功");
            finish();
        }, e -> {
            ToolUtils.hideLoadingCanCancel();
            ToastUtils.showShort(e.getMessage());
            e.printStackTrace();
        }));

    }

    private File getSaveFile() {
        // Builds a path under the public Pictures folder in AlpcerFactory/Share, creating the
        // folders as needed.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "AlpcerFactory" + File.separator + "Share" + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names come from the current time in milliseconds, so 12345 gives shareImage_12345.jpg.
        // Two saves in the same millisecond get the same name, and the later one replaces the
        // earlier.
        String fileName = String.format(Locale.CHINA, "shareImage_%d.jpg", System.currentTimeMillis());
        File file = new File(dir, fileName);
        // Deleting a leftover file with this name means the caller always writes a fresh file.
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    @Override
    public void onResume() {
        // A share that hands off to another app may not report back before the user returns here.
        // A still-set mSharing is taken as the end of the share, so the dialog is closed and the
        // screen finishes.
        if (mSharing) {
            ToolUtils.hideLoadingCanCancel();
            mSharing = false;
            finish();
        }
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Stops any save still running so its callback cannot touch a destroyed screen.
        if (!mDisposables.isDisposed()) {
            mDisposables.dispose();
            mDisposables = null;
        }
        // Only the bitmap decoded from the bytes is recycled; Glide's URL image is never held in
        // mBitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        // The static bytes are kept when the screen is only being recreated, for example on
        // rotation, so the new instance can decode them again; they are cleared once the screen
        // truly closes.
        if (isFinishing()) {
            data = null;
        }
        super.onDestroy();
    }
}
