package com.lorrabex.scan.mvp2.contract;

import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.mvp.model.entity.MetaSceneBean;
import com.lorrabex.scan.mvp2.base.IPresenter;

import java.util.List;

public interface MetaScenePicsLocalContract {

    interface View {

        /** The stored pictures, on the main thread; the loading dialog is already hidden. */
        void getLocalPicsRet(List<PanoramaEarthPicture> list);

        /** Whether the commit of the picture at index succeeded; called off the main thread. */
        void commitMetaScenesRet(int index, boolean success);
    }

    interface Presenter extends IPresenter {

        void getLocalPics();

        /** Stores the picture files that carry a GPS position as sceneType ("Landscape" or "Skyscape"), then reloads. */
        void addLocalPics(List<String> paths, String sceneType);

        /** Sends the beans of the picture at index; on success the picture is marked uploaded and saved. */
        void commitMetaScenes(PanoramaEarthPicture picture, int index, List<MetaSceneBean> beans);
    }
}
