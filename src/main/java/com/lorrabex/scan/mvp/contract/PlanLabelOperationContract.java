package com.lorrabex.scan.mvp.contract;

import android.content.DialogInterface;

import com.jess.arms.mvp.IModel;
import com.jess.arms.mvp.IView;
import com.lorrabex.scan.greendao.entity.PictureLabel;
import com.lorrabex.scan.greendao.entity.ProjectPicture;
import com.lorrabex.scan.mvp.ui.adapter.PlanLabelOperationListAdapter;
import com.trello.rxlifecycle2.LifecycleTransformer;

import java.util.List;

/**
 * Floor-plan labelling of a local project's pictures.
 */
public interface PlanLabelOperationContract {

    interface View extends IView {
        void setAdapter(PlanLabelOperationListAdapter adapter);

        long getProjectId();

        void showConfirmMenu(boolean isVisible);

        <T> LifecycleTransformer<T> life();

        /**
         * Starts getting a position in the working picture, placed like a label of markType.
         */
        void mark(String markType);

        void setHeadImgName(String headImgName);

        void setWorkingImgName(String workingImgName);

        /**
         * Shows message until hideProgressDialog, or until timeout seconds have passed.
         */
        void showProgressDialog(String message, int timeout, DialogInterface.OnCancelListener listener);

        void hideProgressDialog();
    }

    interface Model extends IModel {
        List<ProjectPicture> getProjectPictures(long projectId);

        void savePicture(ProjectPicture picture);

        List<PictureLabel> getPictureLabels(long pictureId);

        void saveLabel(PictureLabel label);

        void deleteLabel(PictureLabel label);
    }
}
