package com.lorrabex.scan.mvp2.contract;

import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.retrofit.response.UploadFileBean;

import java.io.File;

public interface CertificationApplyContract {

    interface View {

        /** The business licence is on the server. */
        void uploadFileRet(UploadFileBean uploadFileBean);

        /** The application was accepted. */
        void applyIdentityRet();
    }

    interface Presenter extends IPresenter {

        void uploadBusinessLicense(File file);

        /** certificationId: 47, 48 or 50; json: the form's fields as a JSON object. */
        void applyIdentity(int certificationId, String json);
    }
}
