/*
 * A form screen with no presenter; setPresenter returns null, which BaseActivity checks before
 * calling onDestroy. Confirm requires the trimmed id, takes the MAC as optional and stores both
 * through DeviceUtils before closing.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.utils.DeviceUtils;

/**
 * Binds a camera: its id and MAC are saved as the Theta device and RESULT_OK is returned.
 */
public class CameraBindActivity extends BaseActivity {

    @BindView(R.id.et_camera_id)
    EditText etCameraId;

    @BindView(R.id.et_camera_mac)
    EditText etCameraMac;

    @Override
    public int gerResId() {
        return R.layout.activity_camerabind;
    }

    @Override
    public void initFragment() {
    }

    @Override
    public IPresenter setPresenter() {
        return null;
    }

    @OnClick({R.id.btn_back, R.id.tv_confirm})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.tv_confirm:
                String id = etCameraId.getText().toString().trim();
                // Only the id is required. Because of the trim, whitespace alone counts as empty,
                // and the screen stays open with a message.
                if (TextUtils.isEmpty(id)) {
                    showMsg(getString(R.string.camera_id_empty));
                    return;
                }
                String mac = etCameraMac.getText().toString().trim();
                DeviceInfo info = new DeviceInfo();
                info.username = id;
                // An empty MAC is stored as null rather than an empty string; for example, input "
                // " gives mac null.
                info.mac = TextUtils.isEmpty(mac) ? null : mac;
                DeviceUtils.getInstance().saveThetaDevice(info);
                // setResult comes before finish so the caller sees RESULT_OK. Leaving through the
                // back button keeps the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
