package com.lorrabex.scan.mvp.contract;

import com.jess.arms.mvp.IModel;
import com.jess.arms.mvp.IView;
import com.lorrabex.scan.retrofit.response.ProjectTagBean;

import java.util.List;

/**
 * The project settings screen. Its View is an Activity (the presenter uses it for dialogs, results and
 * going back).
 */
public interface FactoryProjectSettingContract {

    interface View extends IView {

        /** Shows the working project's phone number again. */
        void setProjectPhoneNum();

        void setProjectDescription(String projectDescription);

        /** All tags, those the project has marked selected; never called with an empty list. */
        void getProjectTagsRet(List<ProjectTagBean> tags);

        /** Sets the "opened" switch without sending a request. */
        void setProjectOpenedViewStatusOnly(boolean isOpened);

        /** Sets the "online" switch without sending a request. */
        void setProjectOnlineViewStatusOnly(boolean isOnline);
    }

    interface Model extends IModel {
    }
}
