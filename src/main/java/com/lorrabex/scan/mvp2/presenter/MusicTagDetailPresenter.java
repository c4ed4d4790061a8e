/*
 * Requests one tag's tracks on an io thread and answers on the main thread. The subscription joins
 * mSubscription, so onDestroy disposes it if the screen closes first.
 */
package com.lorrabex.scan.mvp2.presenter;

import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp2.base.AlpcerNetListener;
import com.lorrabex.scan.mvp2.base.AlpcerSubscriber;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.contract.MusicTagDetailContract;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.utils.ToolUtils;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the tracks of one tag and hides the loading dialog the screen showed.
 */
public class MusicTagDetailPresenter extends BasePresenter<MusicTagDetailContract.View>
        implements MusicTagDetailContract.Presenter {

    public MusicTagDetailPresenter(MusicTagDetailContract.View view) {
        super(view);
    }

    @Override
    public void getTagBgms(String tag) {
        mSubscription.add(AlpcerRetrofit.getApi().getTagBgms(tag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<>(new AlpcerNetListener<BaseAlpcerResponse<List<TopBgmBean>>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<List<TopBgmBean>> response) {
                        // Code 0 with data hides the dialog and hands over the list, even an empty
                        // one. Anything else goes to refused, which hides it too, and
                        // AlpcerSubscriber hides it on errors. So every outcome hides the dialog.
                        if (response.code == 0 && response.data != null) {
                            ToolUtils.hideLoadingCanCancel();
                            mView.getTagBgmsRet(response.data);
                        } else {
                            refused(response);
                        }
                    }

                    // Network errors have already been shown, with the dialog hidden, by
                    // AlpcerSubscriber.
                    @Override
                    public void onError(Throwable e) {
                    }
                }, mContext)));
    }
}
