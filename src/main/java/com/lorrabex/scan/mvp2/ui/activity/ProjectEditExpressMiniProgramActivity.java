/*
 * Lets the user choose one of three numbered kinds (1, 2 or 3, tied to the reserve, store and
 * express images), enter an app id, origin id and path, and hand those choices back to the caller.
 * startForResult passes the current kind and a WxStoreBean as extras. initFragment marks the
 * matching image, fills the three fields from the bean, and only then attaches change watchers.
 * Image taps record the new kind in the shared result intent mIntent. Confirm adds the edited bean
 * under "wxStore" only when a field changed, then sets result code 1333 and finishes.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.KeyboardUtils;
import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.retrofit.response.WxStoreBean;
import com.lorrabex.scan.utils.GlideUtils;
import com.lorrabex.scan.utils.ToolUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectEditExpressMiniProgramActivity extends BaseActivity {

    @BindView(R.id.et_app_id)
    EditText etAppId;
    @BindView(R.id.et_path)
    EditText etPath;
    @BindView(R.id.et_origin_id)
    EditText etOriginId;

    @BindView(R.id.iv_reserve)
    ImageView ivReserve;
    @BindView(R.id.iv_express)
    ImageView ivExpress;
    @BindView(R.id.iv_store)
    ImageView ivStore;
    @BindView(R.id.iv_tips)
    ImageView ivTips;


    private static final String TIPS_URL = "https://cdn.sample-host.example/panoramaWX/wxStore.png";

    /**
     * Result code set on confirm; the caller compares against this value rather than RESULT_OK.
     */
    public static final int PROJECT_EDIT_EXPRESS_MINI_PROGRAM_RESULT_CODE = 1333;

    /**
     * Result intent filled step by step: a kind tap adds "type" and confirm may add "wxStore". If
     * the user never taps a kind, the returned intent carries no "type" extra.
     */
    private Intent mIntent = new Intent();
    /**
     * Current kind: 1, 2 or 3, or -1 when the caller passed none, in which case no image starts
     * selected.
     */
    private int mType;
    private WxStoreBean mWxStoreBean;

    /**
     * Set by any of the three watchers; decides whether confirm returns the bean at all.
     */
    private boolean mHasEdited;

    /**
     * The extras "type" and "bean" are the keys initFragment reads back.
     */
    public static void startForResult(Activity activity, Integer type, WxStoreBean wxStoreBean, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ProjectEditExpressMiniProgramActivity.class).putExtra("type", type).putExtra("bean", wxStoreBean), requestCode);
    }

    @Override
    public void initFragment() {
        GlideUtils.loadImageView(this, TIPS_URL, ivTips);

        mType = getIntent().getIntExtra("type", -1);
        switch (mType) {
            case 1:
                ivReserve.setSelected(true);
                break;
            case 2:
                ivStore.setSelected(true);
                break;
            case 3:
                ivExpress.setSelected(true);
                break;
            default:
                break;
        }
        // A missing bean is replaced with an empty one so confirm can always fill and return it;
        // null fields are shown as empty text.
        mWxStoreBean = getIntent().getParcelableExtra("bean");
        if (mWxStoreBean != null) {
            etAppId.setText(mWxStoreBean.getAppId() == null ? "" : mWxStoreBean.getAppId());
            etOriginId.setText(mWxStoreBean.getOriginId() == null ? "" : mWxStoreBean.getOriginId());
            etPath.setText(mWxStoreBean.getPath() == null ? "" : mWxStoreBean.getPath());
        } else {
            mWxStoreBean = new WxStoreBean();
        }

        // Watchers are attached after the prefill above. If they were attached earlier, the
        // setText calls would set mHasEdited and confirm would return an unchanged bean as edited.
        initEditText();

    }

    private void initEditText() {
        etAppId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mHasEdited = true;
            }
        });

        etOriginId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mHasEdited = true;
            }
        });

        etPath.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mHasEdited = true;
            }
        });

        // The multi-line flag permits line breaks in the field; the filter below is what keeps the
        // path on one line.
        etPath.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Rejects any input containing a line break
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("\n");
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters the field already had, including ones set in the layout.
        etPath.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Deselects all three kind images so that exactly one is selected after each tap.
     */
    private void clearSelected() {
        ivExpress.setSelected(false);
        ivStore.setSelected(false);
        ivReserve.setSelected(false);
    }

    @OnClick({R.id.btn_back, R.id.tv_confirm, R.id.iv_reserve, R.id.iv_store, R.id.iv_express})
    public void onClick(View v) {
        // Applies to every button, back included, before any branch runs.
        if (ToolUtils.isInvalidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                KeyboardUtils.hideSoftInput(this);
                onBackPressed();
                break;
            case R.id.iv_express:
                mType = 3;
                clearSelected();
                ivExpress.setSelected(true);
                mIntent.putExtra("type", mType);
                break;
            case R.id.iv_reserve:
                mType = 1;
                clearSelected();
                ivReserve.setSelected(true);
                mIntent.putExtra("type", mType);
                break;
            case R.id.iv_store:
                mType = 2;
                clearSelected();
                ivStore.setSelected(true);
                mIntent.putExtra("type", mType);
                break;
            case R.id.tv_confirm:
                KeyboardUtils.hideSoftInput(this);
                // Without an edit, the caller's bean is not returned. With one, all three fields
                // are written back trimmed, so " wx1 " becomes "wx1" and a blank field becomes an
                // empty string.
                if (mHasEdited) {
                    mWxStoreBean.setAppId(etAppId.getText().toString().trim());
                    mWxStoreBean.setOriginId(etOriginId.getText().toString().trim());
                    mWxStoreBean.setPath(etPath.getText().toString().trim());
                    mIntent.putExtra("wxStore", mWxStoreBean);
                }
                // Confirm always returns code 1333, even when nothing changed, so the caller must
                // check the extras to see what to apply.
                setResult(PROJECT_EDIT_EXPRESS_MINI_PROGRAM_RESULT_CODE, mIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public int gerResId() {
        return R.layout.activity_projecteditexpressminiprogram;
    }

    @Override
    public BasePresenter setPresenter() {
        return null;
    }
}
