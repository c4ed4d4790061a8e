/*
 * Shows the saved Theta device, using initFragment only to fill the text once the views are bound.
 * Both buttons just close the screen.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.utils.DeviceUtils;

/**
 * Says the bound camera is connected, with its id and address.
 */
public class CameraConnectSuccessActivity extends BaseActivity {

    @BindView(R.id.tv_camera_id)
    TextView tvCameraId;

    @Override
    public int gerResId() {
        return R.layout.activity_cameraconnectsuccess;
    }

    @Override
    public void initFragment() {
        // Without a saved device the text keeps its layout value. The string is filled with the id
        // first, then the ip.
        DeviceInfo info = DeviceUtils.getInstance().getThetaDevice();
        if (info != null) {
            tvCameraId.setText(getString(R.string.camera_id_at_ip, info.username, info.ip));
        }
    }

    @Override
    public IPresenter setPresenter() {
        return null;
    }

    @OnClick({R.id.btn_back, R.id.tv_confirm})
    public void onClick(View v) {
        finish();
    }
}
