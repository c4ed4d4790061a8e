/*
 * Pairs the music library screen with its presenter. Each Presenter request is answered by the
 * View method of the same name plus Ret, with the reply's data.
 */
package com.lorrabex.scan.mvp2.contract;

import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;

import java.util.List;
import java.util.Map;

public interface MusicLibraryContract {

    interface Presenter extends IPresenter {

        void getBgmTags();

        void getTopBgms();
    }

    interface View {

        void getBgmTagsRet(List<BgmTagBean> list);

        /** The top tracks keyed by tag name. */
        void getTopBgmsRet(Map<String, List<TopBgmBean>> map);
    }
}
