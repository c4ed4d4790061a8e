/*
 * Shows a photo file in a GLPhotoView. A caller starts it through startActivity with an object ID
 * and a file path. initData reads both extras, puts the ID in the title, decodes the file into a
 * Bitmap and hands it to the view wrapped in a Photo. The lifecycle methods forward pause and
 * resume to the view, and onDestroy recycles the bitmaps.
 */
package com.jalnevo.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.BaseUrl;
import com.lorrabex.scan.custom.GLPhotoView;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.ImageDispose;
import com.socks.library.KLog;
import com.jalnevo.model.Photo;
import com.jalnevo.model.RotateInertia;

public class GLPhotoActivity extends BaseActivity {
    public static final int DEVICE_INTO = 20;
    private Bitmap mBitmap;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.photo_image)
    GLPhotoView mGLPhotoView;
    @BindView(R.id.tv_retake)
    TextView reTake;
    private static final String FILE_PATH = "FILE_PATH";
    private static final String OBJECT_ID = "OBJECT_ID";
    private Photo mTexture = null;
    private RotateInertia mRotateInertia = RotateInertia.INERTIA_0;


    /**
     * The extra keys match the ones initData reads back. Note that objID comes before path in the
     * parameter list.
     */
    public static void startActivity(Activity activity, String objID, String path) {
        Intent intent = new Intent(activity, GLPhotoActivity.class);
        intent.putExtra(OBJECT_ID, objID);
        intent.putExtra(FILE_PATH, path);
        activity.startActivity(intent);
    }

    @Override
    public void setupActivityComponent(AppComponent appComponent) {

    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_glphoto;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // BaseUrl.changeNet runs first whenever APP_STATUS is not 1, before any view setup.
        if (BaseUrl.APP_STATUS != 1) {
            BaseUrl.changeNet(this);
        }
        initData();
    }

    public void initData() {
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        mToolbar.setNavigationOnClickListener(v -> finish());

        Intent intent = getIntent();
        String path = intent.getStringExtra(FILE_PATH);
        String objID = intent.getStringExtra(OBJECT_ID);
        // A missing objID is appended as the text "null" by string concatenation.
        setTitle(getString(R.string.standing_camera) + "\n\n\n" + objID);

        mBitmap = ImageDispose.getDiskBitmap(path, true);
        mTexture = new Photo(mBitmap);
        mGLPhotoView.setTexture(mTexture);
        mGLPhotoView.setmRotateInertia(mRotateInertia);
    }

    @Override
    protected void onDestroy() {
        if (mTexture != null && mTexture.getPhoto() != null) {
            mTexture.getPhoto().recycle();
        }
        mGLPhotoView.destroyDrawingCache();
        // If the Photo holds this same Bitmap object, the isRecycled check skips recycling it a
        // second time.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLPhotoView.onResume();
        KLog.e(mTexture + "  " + mGLPhotoView);
        // The kept texture is set on the view again after the view resumes, so it is shown again
        // after a pause.
        if (mTexture != null && mGLPhotoView != null) {
            mGLPhotoView.setTexture(mTexture);
        }
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity's own onPause runs, the reverse of onResume,
        // where the view resumes after.
        mGLPhotoView.onPause();
        super.onPause();
    }
}
