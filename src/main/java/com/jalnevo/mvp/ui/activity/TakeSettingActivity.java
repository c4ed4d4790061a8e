/*
 * Shows and changes camera capture settings: remaining shots, battery state, and image type and
 * size. Camera details arrive as intent extras. Each query or change runs as a GetThetaResultTask,
 * which reports back through getState with one of four request codes, and every task is kept in
 * taskList so onDestroy can cancel it. The model string selects parallel display and value arrays
 * from two maps. The cached type and size, together with their list positions, are shared by the
 * click dialogs and getState. A local switch stores the live-view preference through DeviceUtils.
 */
package com.jalnevo.mvp.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.BaseActivity;
import com.lorrabex.scan.custom.MyAlertDialog;
import com.lorrabex.scan.utils.DeviceUtils;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.widget.imageloader.ImageLoader;
import com.socks.library.KLog;
import com.jalnevo.listener.GetStateListener;
import com.jalnevo.model.MediaFormat;
import com.jalnevo.model.MediaSize;
import com.jalnevo.model.MediaType;
import com.jalnevo.task.GetThetaResultTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeSettingActivity extends BaseActivity implements GetStateListener {
    /**
     * These are compared against the part before '#' in the ELECTRITY result to pick the battery
     * icon.
     */
    private static final String DISCONNECT = "disconnect";
    private static final String CHARGING = "charging";

    /**
     * Request codes passed to GetThetaResultTask and handed back as the type argument of getState.
     */
    public static final int SURPLUS_IMAGE = 1;
    public static final int ELECTRITY = 2;
    public static final int GET_MEDIA_FORMAT = 3;
    public static final int SET_MEDIA_FORMAT = 4;
    @BindView(R.id.residual_num_text)
    TextView residualText;
    @BindView(R.id.battery_power_img)
    ImageView batteryPowerImg;
    @BindView(R.id.level)
    TextView levelTv;
    @BindView(R.id.media_size_text)
    TextView mediaSizeText;
    @BindView(R.id.media_type_text)
    TextView mediaTypeText;
    private String thetaVersion;
    private String thetaModel;
    private String thetaHeader;
    private String thetaIp;
    /**
     * Keyed by model string. Each value holds display strings at index 0 and matching enum values
     * at index 1, so one index selects both the label and the value.
     */
    private final Map<String, Object[]> mMediaTypeDispItemsKVMap = new HashMap<>();
    private final Map<String, Object[]> mMediaSizeDispItemsKVMap = new HashMap<>();
    private final String[] imageSizeItemsZ1Disp = {
            "6720 x 3360"
    };
    private final MediaSize[] imageSizeItemsZ1Value = {
            MediaSize.IMAGE_SIZE_6720x3360
    };
    private final Object[] imageSizeItemsZ1 = {
            imageSizeItemsZ1Disp, imageSizeItemsZ1Value
    };
    private final String[] imageSizeItemsVDisp = {
            "5376 x 2688"
    };
    private final MediaSize[] imageSizeItemsVValue = {
            MediaSize.IMAGE_SIZE_5376x2688
    };
    private final Object[] imageSizeItemsV = {
            imageSizeItemsVDisp, imageSizeItemsVValue
    };

    /**
     * The display and value arrays are parallel: index 0 is jpeg and index 1 is raw+jpeg.
     */
    private final String[] imageTypeItemsZ1Disp = {
            "jpeg",
            "raw+jpeg"
    };
    private final MediaType[] imageTypeItemsZ1Value = {
            MediaType.IMAGE_TYPE_JPEG,
            MediaType.IMAGE_TYPE_RAW_PLUS
    };
    /**
     * This is declared as Object[][], yet it is stored as an Object[] map value like the others,
     * because an array of arrays is an Object[].
     */
    private final Object[][] imageTypeItemsZ1 = {
            imageTypeItemsZ1Disp,
            imageTypeItemsZ1Value
    };
    private final String[] imageTypeItemsVDisp = {
            "jpeg"
    };
    private final MediaType[] imageTypeItemsVValue = {
            MediaType.IMAGE_TYPE_JPEG
    };
    private final Object[] imageTypeItemsV = {
            imageTypeItemsVDisp, imageTypeItemsVValue
    };
    /**
     * A value of -1 means not yet resolved against the model's list. Clicks and getState fill
     * these in.
     */
    private int mediaTypePos = -1;
    private int mediaSizePos = -1;
    private AlertDialog itemDialog;
    private GetThetaResultTask mGetThetaResultTask;
    /**
     * Every task started here is appended, finished ones included. The list is read only by
     * onDestroy.
     */
    private List<GetThetaResultTask> taskList = new ArrayList<GetThetaResultTask>();
    /**
     * These defaults stand until GET_MEDIA_FORMAT reports the camera's values. A SET request
     * always sends both, so changing one resends the other as cached.
     */
    private MediaType cacheMediaType = MediaType.IMAGE_TYPE_JPEG;
    private MediaSize cacheMediaSize = MediaSize.IMAGE_SIZE_5376x2688;
    @BindView(R.id.switch_camera_preview)
    Switch switchCameraPreview;
    ImageLoader mImageLoader;

    /**
     * Only the image loader is taken from the app component.
     */
    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        mImageLoader = appComponent.imageLoader();
    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_take_setting_layout;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        setToolTitle(R.string.take_setting);
        initLocalSettings();
        // The four extras are read before any task is built, because every task takes the version,
        // header and IP. A missing extra stays null.
        thetaVersion = getIntent().getStringExtra("thetaVersion");
        thetaModel = getIntent().getStringExtra("thetaModel");
        thetaHeader = getIntent().getStringExtra("thetaHeader");
        thetaIp = getIntent().getStringExtra("thetaIp");
        // The maps are filled before the queries start, so getState can look up the model when
        // results arrive.
        initMediaItemsMap();
        getResult();
    }

    private void initLocalSettings() {
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not write the value back.
        switchCameraPreview.setChecked(DeviceUtils.getInstance().isShowLive());
        switchCameraPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceUtils.getInstance().saveShowLive(isChecked);
            }
        });
    }

    /*
     *  初始化媒体类型和大小Items的HashMap
     * */
    private void initMediaItemsMap() {
        // A key must equal thetaModel exactly for any lookup in clicks or getState to succeed.
        mMediaTypeDispItemsKVMap.put("RICOH THETA V", imageTypeItemsV);
        mMediaTypeDispItemsKVMap.put("RICOH THETA Z1", imageTypeItemsZ1);
        mMediaSizeDispItemsKVMap.put("RICOH THETA V", imageSizeItemsV);
        mMediaSizeDispItemsKVMap.put("RICOH THETA Z1", imageSizeItemsZ1);
    }

    @OnClick({
            R.id.media_size_layout,
            R.id.media_type_layout
    })
    void clicks(View view) {
        // The model comes from the launching intent. If it is null or not a listed model there is
        // no item list to show, so clicks are ignored.
        if (!mMediaTypeDispItemsKVMap.containsKey(thetaModel)) {  //还未获取Theta信息的情况下返回
            return;
        }
        switch (view.getId()) {
            case R.id.media_type_layout:
                // On first open the position falls back to 0 and is then matched against
                // cacheMediaType. For example, with raw+jpeg cached and the two-entry
                // imageTypeItemsZ1 list, the loop stops at i = 1.
                if (mediaTypePos < 0) {
                    mediaTypePos = 0;
                    /*
                     *  校验mediaType选项索引位置
                     * */
                    for (int i = 0; i < ((MediaType[]) mMediaTypeDispItemsKVMap.get(thetaModel)[1]).length; i++) {
                        if (((MediaType[]) mMediaTypeDispItemsKVMap.get(thetaModel)[1])[i] == cacheMediaType) {
                            mediaTypePos = i;
                            break;
                        }
                    }
                }
                // itemDialog is shared by both dialogs, and each listener dismisses whichever
                // dialog was shown last.
                itemDialog = MyAlertDialog.itemDialog(this,
                        ((String[]) mMediaTypeDispItemsKVMap.get(thetaModel)[0]),
                        mediaTypePos,
                        new DialogInterface.OnClickListener() { //选择类型
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes the display array, and the same index picks the
                                // enum from the parallel value array. Reselecting the current item
                                // sends nothing.
                                if (mediaTypePos != which) { //判断是否有更改选择类型
                                    cacheMediaType = ((MediaType[]) mMediaTypeDispItemsKVMap.get(thetaModel)[1])[which];
                                    mediaTypePos = which;
                                    // The task is executed with the IP and kept in taskList. Its
                                    // result comes back as SET_MEDIA_FORMAT.
                                    mGetThetaResultTask = new GetThetaResultTask(TakeSettingActivity.this,
                                            SET_MEDIA_FORMAT,
                                            cacheMediaType,
                                            cacheMediaSize,
                                            TakeSettingActivity.this,
                                            thetaVersion, thetaHeader);
                                    mGetThetaResultTask.execute(thetaIp);
                                    taskList.add(mGetThetaResultTask);
                                }
                                itemDialog.dismiss();
                            }
                        });
                itemDialog.show();
                break;

            case R.id.media_size_layout:
                // This resolves the size position the same lazy way as the type. Each size list
                // has one entry, so the position ends at 0 whether or not cacheMediaSize matched.
                if (mediaSizePos < 0) {
                    mediaSizePos = 0;
                    /*
                     *  校验mediaSize选项索引位置
                     * */
                    for (int i = 0; i < ((MediaSize[]) mMediaSizeDispItemsKVMap.get(thetaModel)[1]).length; i++) {
                        if (((MediaSize[]) mMediaSizeDispItemsKVMap.get(thetaModel)[1])[i] == cacheMediaSize) {
                            mediaSizePos = i;
                            break;
                        }
                    }
                }
                itemDialog = MyAlertDialog.itemDialog(this,
                        ((String[]) mMediaSizeDispItemsKVMap.get(thetaModel)[0]),
                        mediaSizePos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With a single-entry size list, which is always 0 and equals the
                                // resolved position, so no SET request is sent from this dialog.
                                if (mediaSizePos != which) {
                                    cacheMediaSize = ((MediaSize[]) mMediaSizeDispItemsKVMap.get(thetaModel)[1])[which];
                                    mediaSizePos = which;
                                    mGetThetaResultTask = new GetThetaResultTask(
                                            TakeSettingActivity.this,
                                            SET_MEDIA_FORMAT,
                                            cacheMediaType,
                                            cacheMediaSize,
                                            TakeSettingActivity.this,
                                            thetaVersion,
                                            thetaHeader);
                                    mGetThetaResultTask.execute(thetaIp);
                                    taskList.add(mGetThetaResultTask);
                                }
                                itemDialog.dismiss();
                            }
                        });
                itemDialog.show();
                break;
        }
    }

    /**
     * Starts the three read queries, each as its own task added to taskList. Afterwards
     * mGetThetaResultTask refers only to the last one.
     */
    public void getResult() {
        //获取剩余拍摄次数
        mGetThetaResultTask = new GetThetaResultTask(TakeSettingActivity.this, SURPLUS_IMAGE, null, null, this,
                thetaVersion,
                thetaHeader);
        mGetThetaResultTask.execute(thetaIp);
        taskList.add(mGetThetaResultTask);

        //获取电量
        mGetThetaResultTask = new GetThetaResultTask(TakeSettingActivity.this, ELECTRITY, null, null, this,
                thetaVersion,
                thetaHeader);
        mGetThetaResultTask.execute(thetaIp);
        taskList.add(mGetThetaResultTask);

        //获取文件格式信息
        mGetThetaResultTask = new GetThetaResultTask(TakeSettingActivity.this, GET_MEDIA_FORMAT, null, null, this,
                thetaVersion,
                thetaHeader);
        mGetThetaResultTask.execute(thetaIp);
        taskList.add(mGetThetaResultTask);
    }

    /**
     * Each finished task calls this with its request code as type and its result as obj. Each
     * branch casts obj to the kind of value its request returns.
     */
    @Override
    public void getState(Object obj, int type) {
        KLog.e(type + "," + obj);
        // obj is unboxed to int here, so this branch expects an Integer count.
        if (type == SURPLUS_IMAGE) {
            residualText.setText(String.valueOf((int) obj));
        } else if (type == ELECTRITY) {
            String result = (String) obj;
            if (result == null)
                return;
            // The result has the form state#level. For example, "charging#0.67" picks the charging
            // icon and shows 67%.
            String batt = result.split("#")[0];//充电状态
            String level = result.split("#")[1];//电量
            int battPic = 0;
            // Any state other than the two constants shows the unknown-battery icon.
            if (batt.equals(CHARGING)) {
                battPic = R.drawable.ic_battery_charging_full_black_24dp;
            } else if (batt.equals(DISCONNECT)) {
                battPic = R.drawable.ic_battery_full_black_24dp;
            } else {
                battPic = R.drawable.ic_battery_unknown_black_24dp;
            }
            batteryPowerImg.setImageResource(battPic);
            // The int cast truncates, so a level of 0.999 gives 99.9 and displays as 99%.
            levelTv.setText((int) (Float.parseFloat(level) * 100) + "%");
        } else if (type == GET_MEDIA_FORMAT) {
            MediaFormat format = (MediaFormat) obj;
            // The camera's reported format replaces the cached defaults. Each position is then
            // re-resolved against the model's list; if no entry matches, the position keeps its
            // previous value. A model without lists is treated like a failed query.
            if (format != null && mMediaTypeDispItemsKVMap.containsKey(thetaModel)) {
                cacheMediaType = format.type;
                cacheMediaSize = format.size;
                /*
                 *  保底处理，校验mediaType选项位置
                 * */
                for (int i = 0; i < ((MediaType[]) mMediaTypeDispItemsKVMap.get(thetaModel)[1]).length; i++) {
                    // This uses equals where the click path uses ==. For enum constants both
                    // compare identity.
                    if (((MediaType[]) mMediaTypeDispItemsKVMap.get(thetaModel)[1])[i].equals(cacheMediaType)) {
                        mediaTypePos = i;
                        break;
                    }
                }
                /*
                 *  保底处理，校验mediaSize选项位置
                 * */
                for (int i = 0; i < ((MediaSize[]) mMediaSizeDispItemsKVMap.get(thetaModel)[1]).length; i++) {
                    if (((MediaSize[]) mMediaSizeDispItemsKVMap.get(thetaModel)[1])[i] == cacheMediaSize) {
                        mediaSizePos = i;
                        break;
                    }
                }
                // A position is still -1 here only if neither the camera's value nor an earlier
                // click resolved it. The label is then cleared and a toast is shown.
                if (mediaTypePos >= 0) {
                    mediaTypeText.setText(((String[]) mMediaTypeDispItemsKVMap.get(thetaModel)[0])[mediaTypePos]);
                } else {
                    mediaTypeText.setText("");
                    Toast.makeText(this, "\u672a\u77e5\u7684\u5a92\u4f53\u7c7b\u578b", Toast.LENGTH_LONG).show();
                }
                if (mediaSizePos >= 0) {
                    mediaSizeText.setText(((String[]) mMediaSizeDispItemsKVMap.get(thetaModel)[0])[mediaSizePos]);
                } else {
                    mediaSizeText.setText("");
                    Toast.makeText(this, "\u672a\u77e5\u7684\u5a92\u4f53\u5927\u5c0f", Toast.LENGTH_LONG).show();
                }
            } else {
                // Only the size label is cleared on this path. The type label keeps its text.
                mediaSizeText.setText("");
                Toast.makeText(this, "\u6587\u4ef6\u683c\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_LONG).show();
            }
        } else if (type == SET_MEDIA_FORMAT) {
            // This redraws the labels from the positions that were updated when the item was
            // picked. A position never resolved (-1) leaves its label as it is.
            if (mediaTypePos >= 0)
                mediaTypeText.setText(((String[]) mMediaTypeDispItemsKVMap.get(thetaModel)[0])[mediaTypePos]);
            if (mediaSizePos >= 0)
                mediaSizeText.setText(((String[]) mMediaSizeDispItemsKVMap.get(thetaModel)[0])[mediaSizePos]);
            // When raw+jpeg is chosen, result code 100 with filter=off is handed back to the
            // calling activity; any other type clears that result again.
            if (cacheMediaType == MediaType.IMAGE_TYPE_RAW_PLUS) {
                Intent intent = new Intent();
                intent.putExtra("filter", "off");
                TakeSettingActivity.this.setResult(100, intent);
            } else {
                TakeSettingActivity.this.setResult(RESULT_CANCELED);
            }
            // The SURPLUS_IMAGE query runs again after each format change so residualText is
            // refreshed. Its task is tracked like the others.
            mGetThetaResultTask = new GetThetaResultTask(TakeSettingActivity.this,
                    SURPLUS_IMAGE,
                    null, null, this,
                    thetaVersion,
                    thetaHeader);
            mGetThetaResultTask.execute(thetaIp);
            taskList.add(mGetThetaResultTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy. Only tasks in the RUNNING state get cancel(true), which
        // also asks for their background thread to be interrupted.
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i) != null && taskList.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                taskList.get(i).cancel(true);
            }
        }
    }
}
