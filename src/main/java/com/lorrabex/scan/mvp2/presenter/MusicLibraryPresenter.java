/*
 * Asks AlpcerRetrofit for the tags and the top tracks on an io thread and answers on the main
 * thread. Both subscriptions are kept in mSubscription, so onDestroy disposes them. The two
 * requests are independent: the screen can call them in either order and hears each through its
 * own Ret method.
 */
package com.lorrabex.scan.mvp2.presenter;


import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp2.base.AlpcerNetListener;
import com.lorrabex.scan.mvp2.base.AlpcerSubscriber;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.contract.MusicLibraryContract;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;

import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the library's tags and top tracks. A refused request hides the loading dialog the screen
 * showed and tells the user.
 */
public class MusicLibraryPresenter extends BasePresenter<MusicLibraryContract.View>
        implements MusicLibraryContract.Presenter {

    public MusicLibraryPresenter(MusicLibraryContract.View view) {
        super(view);
    }

    @Override
    public void getBgmTags() {
        mSubscription.add(AlpcerRetrofit.getApi().getBgmTags()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<>(new AlpcerNetListener<BaseAlpcerResponse<List<BgmTagBean>>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<List<BgmTagBean>> response) {
                        // A reply counts only with code 0 and data. Code 0 with null data also
                        // goes to refused. Success leaves the loading dialog as it is.
                        if (response.code == 0 && response.data != null) {
                            mView.getBgmTagsRet(response.data);
                        } else {
                            refused(response);
                        }
                    }

                    // Errors need nothing more: AlpcerSubscriber has already shown them and hidden
                    // the loading.
                    @Override
                    public void onError(Throwable e) {
                    }
                }, mContext)));
    }

    @Override
    public void getTopBgms() {
        mSubscription.add(AlpcerRetrofit.getApi().getTopBgms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<>(new AlpcerNetListener<BaseAlpcerResponse<Map<String, List<TopBgmBean>>>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<Map<String, List<TopBgmBean>>> response) {
                        // Same rule as getBgmTags. Code 0 with an empty map is passed on, since
                        // only null data is refused.
                        if (response.code == 0 && response.data != null) {
                            mView.getTopBgmsRet(response.data);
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
