/*
 * Answers the label screen's model calls by handing each one straight to a single
 * ProjectPictureDb, with no caching or threading of its own.
 */
package com.lorrabex.scan.mvp.model;

import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.greendao.ProjectPictureDb;
import com.lorrabex.scan.greendao.entity.PictureLabel;
import com.lorrabex.scan.greendao.entity.ProjectPicture;
import com.lorrabex.scan.mvp.contract.PlanLabelOperationContract;

import java.util.List;

import javax.inject.Inject;

/**
 * The project's pictures and their labels, from the local database.
 */
@ActivityScope
public class PlanLabelOperationModel implements PlanLabelOperationContract.Model {

    /**
     * Built together with the model, one per activity scope; the picture and label saves it
     * forwards write row ids back into the objects passed in.
     */
    private final ProjectPictureDb mPictureDb = new ProjectPictureDb();

    @Inject
    public PlanLabelOperationModel() {
    }

    @Override
    public List<ProjectPicture> getProjectPictures(long projectId) {
        return mPictureDb.findPicturesByProjectId(projectId);
    }

    @Override
    public void savePicture(ProjectPicture picture) {
        mPictureDb.savePicture(picture);
    }

    @Override
    public List<PictureLabel> getPictureLabels(long pictureId) {
        return mPictureDb.findLabelsByPictureId(pictureId);
    }

    @Override
    public void saveLabel(PictureLabel label) {
        mPictureDb.saveLabel(label);
    }

    @Override
    public void deleteLabel(PictureLabel label) {
        mPictureDb.deleteLabel(label);
    }

    /**
     * Nothing to release here: the shared database helper stays open for its other users.
     */
    @Override
    public void onDestroy() {
    }
}
