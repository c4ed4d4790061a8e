/*
 * Shows a project image and lets the user replace it with one picture from the gallery or camera,
 * returning the chosen local path. startForResult passes the mode, the current image url and an
 * optional display size. initFragment titles the screen by mode and loads the url. The change
 * button opens ImageSelector with request code 108. onActivityResult shows the picked file and
 * sets result 107 with the mode and "imgPath", leaving the screen open until the user goes back.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.utils.GlideUtils;
import com.zachary.imageselector.utils.ImageSelector;

import java.util.List;

public class ProjectEditPicActivity extends BaseActivity {

    //mode:0--封面，1--平面图
    public static final int MODE_COVER = 0;

    public static final int MODE_PLAN = 1;

    public static final int MODE_LOGO = 2;

    public static final int MODE_CITY_EXPRESS = 3;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.iv_image)
    ImageView ivImage;

    /**
     * Echoed back in the result so the caller can tell which image the path replaces; defaults to
     * MODE_COVER when the extra is missing.
     */
    private int mMode;
    public static final int PIC_EDIT_REQUEST_CODE = 108;

    public static final int PIC_EDIT_RESULT_CODE = 107;

    public static void startForResult(Activity activity, int mode, String url, Integer width, Integer height, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ProjectEditPicActivity.class).putExtra("mode", mode).putExtra("url", url).putExtra("width", width).putExtra("height", height), requestCode);
    }

    @Override
    public void initFragment() {
        Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", ProjectEditPicActivity.MODE_COVER);

        switch (mMode) {
            // Cover mode keeps whatever title the layout sets.
            case MODE_COVER:
                break;
            case MODE_PLAN:
                tvTitle.setText("添加平面图");
                break;
            case MODE_LOGO:
                tvTitle.setText("添加LOGO");
                break;
            case MODE_CITY_EXPRESS:
                tvTitle.setText("添加同城快送");
            default:
                break;
        }

        String url = intent.getStringExtra("url");
        // A missing size reads as -1. If either side is negative, the image loads at its natural
        // size; otherwise it loads at width by height. Both paths skip the cache.
        int width = intent.getIntExtra("width", -1);
        int height = intent.getIntExtra("height", -1);
        // With no url, the view stays empty until a picture is picked.
        if (url != null) {
            if (width < 0 || height < 0) {
                GlideUtils.loadImageViewNoCache(getApplicationContext(), url, ivImage);
            } else {
                GlideUtils.loadImageViewSizeNoCache(getApplicationContext(), url, width, height, ivImage);
            }
        }
    }

    @OnClick({R.id.btn_back, R.id.tv_change})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_change:
                // The request code passed to start here is the one onActivityResult filters on.
                ImageSelector.builder()
                        .useCamera(true) // 设置是否使用拍照
                        .setSingle(true)  //设置是否单选
                        .canPreview(true) //是否可以预览图片
                        .canChangeOriginalDrawing(false) //是否可以切换原图
                        .setOriginalDrawing(true) //真正的设置是否原图
                        .start(this, ProjectEditPicActivity.PIC_EDIT_REQUEST_CODE); // 打开相册
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PIC_EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // Only the first path is used, matching the single-select request; an empty list
                // or blank path leaves any earlier result in place.
                List<String> imagePathList = data.getStringArrayListExtra("select_result");
                if (imagePathList != null && imagePathList.size() > 0) {
                    String imagePath = imagePathList.get(0);
                    if (!TextUtils.isEmpty(imagePath)) {
                        GlideUtils.loadImageView(getApplicationContext(), imagePath, ivImage);
                        Intent intent = new Intent();
                        intent.putExtra("mode", mMode);
                        intent.putExtra("imgPath", imagePath);
                        // Each successful pick overwrites the result, so the last picture chosen
                        // before leaving is the one returned.
                        setResult(PIC_EDIT_RESULT_CODE, intent);
                    }
                }
            }
        }
    }

    @Override
    public int gerResId() {
        return R.layout.activity_projecteditpic;
    }

    @Override
    public BasePresenter setPresenter() {
        return null;
    }
}
