/*
 * Pairs the tag detail screen with its presenter: getTagBgms(tag) is answered through
 * getTagBgmsRet.
 */
package com.lorrabex.scan.mvp2.contract;

import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.retrofit.response.TopBgmBean;

import java.util.List;

public interface MusicTagDetailContract {

    interface Presenter extends IPresenter {

        void getTagBgms(String tag);
    }

    interface View {

        void getTagBgmsRet(List<TopBgmBean> list);
    }
}
