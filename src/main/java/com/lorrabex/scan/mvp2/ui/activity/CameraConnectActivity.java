/*
 * Shows the saved camera and connects the phone to it, then opens the success screen. The bind
 * button opens CameraBindActivity, and an OK result refreshes the shown ID and starts
 * connectToThetaR. connectToThetaR asks for the camera's IP, saves it, and polls
 * DeviceStateManager on a background thread while a cancellable progress dialog is shown. If the
 * user picks the dialog's other button, the hotspot settings page opens. connectToTheta and
 * doConnect turn Wi‑Fi off, match the saved camera against the hotspot list by MAC, and then poll
 * the same way. All polls share one CompositeDisposable, which a dialog cancel or onDestroy
 * clears.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.custom.MyAlertDialog;
import com.lorrabex.scan.dialog.AlpcerDialogs;
import com.lorrabex.scan.mvp.model.entity.DeviceInfo;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.utils.CameraManager;
import com.lorrabex.scan.utils.DeviceStateManager;
import com.lorrabex.scan.utils.DeviceUtils;
import com.lorrabex.scan.utils.WiFiUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class CameraConnectActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to tell the bind screen's result apart.
     */
    private static final int REQUEST_CODE_BIND = 3;

    @BindView(R.id.ll_connect)
    LinearLayout llConnect;

    @BindView(R.id.tv_camera_id)
    TextView tvCameraId;

    @BindView(R.id.tv_binding_state)
    TextView tvBindingState;

    @BindView(R.id.tv_bind)
    TextView tvBind;

    /**
     * Posts the delayed doConnect after Wi‑Fi is turned off. onDestroy drops its pending callbacks
     * so doConnect cannot run after the screen is gone.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the running poll streams. clear() disposes them, which stops a poll during its sleep,
     * and the container stays usable for the next connect attempt.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int gerResId() {
        return R.layout.activity_cameraconnect;
    }

    @Override
    public void initFragment() {
        // With no saved device, showCameraId is not called and llConnect keeps the visibility set
        // in the layout.
        if (DeviceUtils.getInstance().hasThetaDevice()) {
            showCameraId(DeviceUtils.getInstance().getThetaDevice().username);
        }
    }

    /**
     * A null or empty ID hides the whole connect row. A non-empty ID shows it with the bound-state
     * texts.
     */
    private void showCameraId(String id) {
        if (!TextUtils.isEmpty(id)) {
            tvCameraId.setText(id);
            tvBindingState.setText("已绑定理光相机");
            tvBind.setText("（更改）");
            llConnect.setVisibility(View.VISIBLE);
        } else {
            llConnect.setVisibility(View.GONE);
        }
    }

    @Override
    public IPresenter setPresenter() {
        return null;
    }

    @OnClick({R.id.btn_back, R.id.tv_connect, R.id.tv_bind})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bind:
                Intent intent = new Intent(this, CameraBindActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BIND);
                break;

            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.tv_connect:
                connectToThetaR();
                break;
        }
    }

    public void openHotspotSettings() {
        // Both values are lowercased so the manufacturer comparison below ignores case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        Log.d("openHotspotSettings", "manufacturer: " + manufacturer + ", brand: " + brand);

        Intent[] intents;

        // One manufacturer is sent to the wireless settings screen. Every other device tries three
        // tether-settings screens in turn. Both lists end with the general settings screen.
        if ("liantong".equals(manufacturer)) {
            intents = new Intent[]{
                    createIntentWithComponent("com.android.settings", "com.android.settings.Settings$WirelessSettingsActivity"),
                    new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            };
        } else {
            intents = new Intent[]{
                    createIntentWithComponent("com.android.settings", "com.android.tethersettings.Settings$TetherSettingsActivity"),
                    createIntentWithComponent("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"),
                    createIntentWithComponent("com.android.settings", "com.android.settings.Settings$TetherWifiSettingsActivity"),
                    new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            };
        }

        // Intents are tried in order, and the first one that starts ends the method.
        // ActivityNotFoundException moves on to the next candidate.
        for (Intent intent : intents) {
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("openHotspotSettings", intent.getComponent().getClassName() + " 未找到");
            }
        }

        // Reached only when every candidate intent threw ActivityNotFoundException.
        Toast.makeText(this, "无法打开热点设置页面", Toast.LENGTH_SHORT).show();
    }

    private Intent createIntentWithComponent(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        // NEW_TASK is added to each component intent, matching the flag set on the general
        // settings fallback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    public void connectToThetaR() {
        if (!DeviceUtils.getInstance().hasThetaDevice()) {
            showMsg(getString(R.string.none_device_info));
            return;
        }
        final DeviceInfo info = DeviceUtils.getInstance().getThetaDevice();
        // The saved IP prefills the input. Confirming runs onTextInputted, and the dialog's other
        // action runs onCancel, which opens the hotspot settings instead.
        AlpcerDialogs.showTextInputDialog(this
                , "请输入在个人热点里显示的相机IP地址"
                , info.ip
                , "格式:192.168.xxx.xxx"
                , null
                , "跳转热点页面"
                , new AlpcerDialogs.OnTextInputtedFullListener() {
                    @Override
                    public void onTextInputted(String textInputted) {
                        // The typed IP is saved before polling starts, so it stays stored even if
                        // the connection then times out.
                        info.ip = textInputted;
                        DeviceUtils.getInstance().saveThetaDevice(info);
                        final ProgressDialog dialog = MyAlertDialog.progressDialog(CameraConnectActivity.this, 0, getString(R.string.device_connecting));
                        // Cancelling by the back key stops the poll by clearing the disposables.
                        // Touches outside the dialog are ignored.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                disposables.clear();
                            }
                        });
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        // Checks the connection state up to 10 times, sleeping 1 s after each
                        // failed check, so the poll gives up after about 10 s. It emits 0 when
                        // connected and 1 on timeout. For example, if the fourth check succeeds, 0
                        // is emitted after about 3 s.
                        disposables.add(Observable.create((ObservableOnSubscribe<Integer>) e -> {

                            for (int i = 0; i < 10; i++) {
                                if (DeviceStateManager.getInstance().isThetaConnected()) {
                                    e.onNext(0);
                                    return;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException cancelled) {
                                    return; // the dialog was cancelled or the screen closed
                                }
                            }
                            e.onNext(1);

                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(flag -> {

                                    dialog.dismiss();
                                    // Flag 1 means the ten checks all failed. Any other flag,
                                    // which can only be 0 here, opens the success screen and
                                    // closes this one.
                                    if (flag.equals(1)) {
                                        showMsg(getString(R.string.device_scan_timeout));
                                    } else {
                                        startActivity(new Intent(CameraConnectActivity.this, CameraConnectSuccessActivity.class));
                                        finish();
                                    }

                                }));

                    }

                    @Override
                    public void onCancel() {
                        openHotspotSettings();
                    }
                });
    }

    public void connectToTheta() {
        if (!DeviceUtils.getInstance().hasThetaDevice()) {
            showMsg(getString(R.string.none_device_info));
            return;
        }

        // Uses the same cancel rules as in connectToThetaR: the back key clears the poll and
        // outside touches are ignored.
        final ProgressDialog dialog = MyAlertDialog.progressDialog(this, 0, getString(R.string.device_connecting));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                disposables.clear();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // When Wi‑Fi is on, it is closed first and doConnect waits 1 s on the handler. When Wi‑Fi
        // is already off, doConnect runs at once.
        if (WiFiUtil.getInstance(this).isWifiEnabled()) {
            WiFiUtil.getInstance(this).closeWifi();
            handler.postDelayed(() -> doConnect(dialog), 1000);

        } else {
            doConnect(dialog);
        }

    }

    private void doConnect(final ProgressDialog dialog) {
        //获取wifi热点列表
        ArrayList<DeviceInfo> infoList = WiFiUtil.getHotspotInfoList();
        //wifi列表为空
        if (infoList.isEmpty()) {
            // The dialog is dismissed here because no background stream is started to dismiss it
            // later.
            dialog.dismiss();
            showMsg(getString(R.string.no_device_connection));
            return;
        }

        // Emits one result code: 0 when connected, 1 when no hotspot matches, 2 on timeout, 3 for
        // an unsupported camera mode.
        disposables.add(Observable.create((ObservableOnSubscribe<Integer>) e -> {

            boolean matched = false;
            DeviceInfo info = DeviceUtils.getInstance().getThetaDevice();

            if (CameraManager.getInstance().getCurMode() == 0) {//isTheta
                //列表中如果没有保存的wifi热点mac地址，matched = false
                for (DeviceInfo hotspot : infoList) {
                    // MACs are compared case-insensitively, and a null on either side never
                    // matches. The first matching hotspot's IP is saved to the device.
                    if (hotspot.mac != null && info.mac != null
                            && hotspot.mac.toUpperCase().equals(info.mac.toUpperCase())) {
                        matched = true;
                        //保存选中的wifi热点和ip地址
                        info.ip = hotspot.ip;
                        DeviceUtils.getInstance().saveThetaDevice(info);
                        break;
                    }
                }
                if (!matched) {
                    e.onNext(1);
                    return;
                }
            } else if (CameraManager.getInstance().getCurMode() == 1) {//isThetaR
                // In mode 1 the hotspot list only had to be non-empty. The saved IP is replaced by
                // a fixed address without any MAC check.
                info.ip = "192.168.1.1";
                DeviceUtils.getInstance().saveThetaDevice(info);
            } else {
                // Any mode other than 0 or 1 ends the stream before polling begins.
                e.onNext(3);
                return;
            }

            // Uses the same 10 checks at 1 s as connectToThetaR, but reports a timeout with code
            // 2.
            for (int i = 0; i < 10; i++) {
                if (DeviceStateManager.getInstance().isThetaConnected()) {
                    e.onNext(0);
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException cancelled) {
                    return; // the dialog was cancelled or the screen closed
                }
            }
            e.onNext(2);

        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flag -> {
                    dialog.dismiss();
                    if (flag.equals(1)) {
                        showMsg(getString(R.string.no_device_matched));
                    } else if (flag.equals(2)) {
                        showMsg(getString(R.string.device_scan_timeout));
                    } else if (flag.equals(3)) {
                        showMsg("不支持的相机模式");
                    } else {
                        startActivity(new Intent(this, CameraConnectSuccessActivity.class));
                        finish();
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs only when the bind screen returns OK. It shows the newly saved ID and then prompts
        // for the IP right away.
        if (requestCode == REQUEST_CODE_BIND && resultCode == RESULT_OK) {
            showCameraId(DeviceUtils.getInstance().getThetaDevice().username);
            connectToThetaR();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending delayed connects are removed and running polls disposed before the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        disposables.clear();
        super.onDestroy();
    }
}
