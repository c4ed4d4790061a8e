/*
 * A form for applying for one certification type, chosen by the integer extra "id", with name and
 * phone prefilled from the logged-in profile. On commit, name and phone are validated. If a
 * picture was picked, its file is checked and uploaded through the presenter, and the presenter's
 * uploadFileRet callback continues the submission with the uploaded URL. Without a picture, the
 * application is sent directly. applyIdentity builds one JSON object from the fields and sends it
 * with the type ID. applyIdentityRet returns RESULT_OK to the caller and closes the form.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.mvp2.base.BaseEditActivity;
import com.lorrabex.scan.mvp2.contract.CertificationApplyContract;
import com.lorrabex.scan.mvp2.presenter.CertificationApplyPresenter;
import com.lorrabex.scan.retrofit.response.UploadFileBean;
import com.lorrabex.scan.utils.GlideUtils;
import com.lorrabex.scan.utils.ToolUtils;
import com.zachary.imageselector.utils.ImageSelector;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class CertificationWithPicActivity extends BaseEditActivity<CertificationApplyContract.Presenter>
        implements CertificationApplyContract.View {

    /**
     * Passed to the image selector and checked in onActivityResult.
     */
    private static final int REQUEST_CODE_GET_PIC = 88;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.et_name)
    EditText etName;

    @BindView(R.id.et_phone)
    EditText etPhone;

    @BindView(R.id.iv_image)
    ImageView ivImage;

    @BindView(R.id.et_subject)
    EditText etSubject;

    @BindView(R.id.tv_img_add)
    TextView tvImgAdd;

    @BindView(R.id.tv_img_change)
    TextView tvImgChange;

    /**
     * Name and phone are captured at commit time, so applyIdentity, which can run later after the
     * upload returns, sends exactly the values that were validated.
     */
    private String mName;
    private String mPhone;
    /**
     * Set only after the picker returns a path to an existing file. Whether it is empty decides
     * between uploading first and applying directly.
     */
    private String mImgPath;

    /**
     * Read from the "id" extra, or -1 when the extra is absent. It is sent unchanged with the
     * application.
     */
    private int mCertificationID;


    @Override
    public int gerResId() {
        return R.layout.activity_certificationwithpic;
    }

    @Override
    public void initFragment() {

        ToolUtils.statusBarColor(this);
        mCertificationID = getIntent().getIntExtra("id", -1);

        // Only 47, 48 and 50 set a title. Any other value, -1 included, keeps the layout's title
        // text.
        switch (mCertificationID) {
            case 47://装修商家入驻
                tvTitle.setText("装修商家入驻");
                break;

            case 48://设计师入驻
                tvTitle.setText("设计师入驻");
                break;

            case 50://快装联盟入驻
                tvTitle.setText("快装联盟入驻");
                break;
        }
        etPhone.setText(AlpcerLoginManager.getInstance().getPersonalInfo().getPhone());
        etName.setText(AlpcerLoginManager.getInstance().getPersonalInfo().getName());
    }

    @Override
    public CertificationApplyContract.Presenter setPresenter() {
        return new CertificationApplyPresenter(this);
    }

    @OnClick({R.id.tv_commit, R.id.rl_image, R.id.btn_back})
    public void onClick(View v) {

        // Returns early whenever ToolUtils.isInvalidClick reports true, before any field is read.
        if (ToolUtils.isInvalidClick()) return;
        switch (v.getId()) {
            case R.id.tv_commit:
                mName = etName.getText().toString().trim();
                if (mName.isEmpty()) {
                    showMsg("请填写联系人姓名");
                    return;
                }
                mPhone = etPhone.getText().toString().trim();
                if (mPhone.isEmpty()) {
                    showMsg("请填写联系人手机号");
                    return;
                }

                // With a picture selected, the file must be uploaded before applying. Without one,
                // the application is sent with no certificate entry.
                if (!TextUtils.isEmpty(mImgPath)) {

                    File imgFile;
                    try {
                        imgFile = new File(mImgPath);
                        // The file is checked again because it may have been removed between
                        // picking it and committing.
                        if (!imgFile.exists()) {
                            showMsg("营业执照文件不存在");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMsg(e.getMessage());
                        return;
                    }

                    // When checkNetwork returns false, nothing is sent from this branch.
                    if (ToolUtils.checkNetwork(this)) {
                        ToolUtils.showLoadingCanCancel(this);
                        presenter.uploadBusinessLicense(imgFile);
                    }
                } else {
                    if (ToolUtils.checkNetwork(this)) {
                        applyIdentity(null);
                    }
                }
                break;

            case R.id.rl_image:
                getPic();
                break;

            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    private void getPic() {

        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true)  //设置是否单张照片
                .canPreview(true) //是否可以预览图片
                .start(this, REQUEST_CODE_GET_PIC); // 打开相册
    }

    @Override
    public void uploadFileRet(UploadFileBean uploadFileBean) {
        // The upload's result feeds straight into the application, so its URL becomes the
        // certificate entry.
        applyIdentity(uploadFileBean);
    }

    private void applyIdentity(UploadFileBean uploadFileBean) {

        // Keys are fixed labels. The certificate URL is added only after an upload, and the
        // subject only when its field is non-empty. The length is checked before trimming, so a
        // field holding only spaces adds an empty value.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("姓名", mName);
            jsonObject.put("手机号", mPhone);
            if (uploadFileBean != null)
                jsonObject.put("证件", uploadFileBean.getUrl());
            if (etSubject.length() > 0)
                jsonObject.put("主体名称", etSubject.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            showMsg(e.getMessage());
            return;
        }
        ToolUtils.showLoadingCanCancel(this);
        // The type ID and the JSON text go to the presenter, and success comes back through
        // applyIdentityRet.
        presenter.applyIdentity(mCertificationID, jsonObject.toString());
    }

    @Override
    public void applyIdentityRet() {
        showMsg("提交成功");
        // RESULT_OK lets the calling screen know the application was submitted.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the first selected path is used. It is kept only if the file exists, and otherwise
        // the current picture stays as it was. An empty or missing selection shows a message
        // instead.
        if (requestCode == REQUEST_CODE_GET_PIC && resultCode == RESULT_OK) {
            if (null != intent) {
                ArrayList<String> select = intent.getStringArrayListExtra("select_result");
                if (select != null && select.size() > 0) {
                    File file = new File(select.get(0));
                    if (file.exists()) {
                        mImgPath = select.get(0);
                        tvImgAdd.setVisibility(View.GONE);
                        tvImgChange.setVisibility(View.VISIBLE);
                        GlideUtils.loadImageViewNoCache(this, mImgPath, ivImage);
                    }
                } else {
                    showMsg("图片路径为空");
                }
            }
        }
    }
}
