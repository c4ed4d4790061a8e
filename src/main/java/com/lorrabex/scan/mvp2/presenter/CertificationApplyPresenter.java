/*
 * Sends the certification requests through AlpcerRetrofit on an io thread and answers on the main
 * thread. Each subscription goes into mSubscription, so onDestroy disposes a request still in
 * flight. A failed request is toasted, with the loading hidden, by AlpcerSubscriber, so the empty
 * onError bodies add nothing.
 */
package com.lorrabex.scan.mvp2.presenter;


import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp2.base.AlpcerNetListener;
import com.lorrabex.scan.mvp2.base.AlpcerSubscriber;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.contract.CertificationApplyContract;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;
import com.lorrabex.scan.retrofit.response.UploadFileBean;
import com.lorrabex.scan.utils.ToolUtils;

import java.io.File;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads the licence image and sends the application. The screen shows the loading dialog; it is
 * hidden here when the application is answered or a request is refused (the upload's success leaves
 * it up for the application that follows).
 */
public class CertificationApplyPresenter extends BasePresenter<CertificationApplyContract.View>
        implements CertificationApplyContract.Presenter {

    public CertificationApplyPresenter(CertificationApplyContract.View view) {
        super(view);
    }

    @Override
    public void uploadBusinessLicense(File file) {
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
        mSubscription.add(AlpcerRetrofit.getApi().uploadFile(part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<>(new AlpcerNetListener<BaseAlpcerResponse<UploadFileBean>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<UploadFileBean> response) {
                        // An upload counts only with code 0 and data. Code 0 with null data also
                        // goes to refused, which hides the loading and toasts response.getMsg().
                        if (response.code == 0 && response.data != null) {
                            mView.uploadFileRet(response.data);
                        } else {
                            refused(response);
                        }
                    }

                    // Nothing to add: AlpcerSubscriber has already hidden the loading and shown
                    // the error.
                    @Override
                    public void onError(Throwable e) {
                    }
                }, mContext)));
    }

    @Override
    public void applyIdentity(int certificationId, String json) {
        mSubscription.add(AlpcerRetrofit.getApi().applyIdentity(certificationId, json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<>(new AlpcerNetListener<BaseAlpcerResponse<Object>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<Object> response) {
                        // Code 0 alone is enough, because the reply's data is not used. The
                        // loading, left up by the upload's success, is hidden before the view is
                        // told.
                        if (response.code == 0) {
                            ToolUtils.hideLoadingCanCancel();
                            mView.applyIdentityRet();
                        } else {
                            refused(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }, mContext)));
    }
}
