package com.jess.arms.base;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.component.DaggerAppComponent;
import com.jess.arms.di.module.AppModule;
import com.jess.arms.utils.UiUtils;
import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.greendao.LocalDatabase;
import com.lorrabex.scan.utils.DeviceUtils;
import com.socks.library.KLog;

import io.reactivex.plugins.RxJavaPlugins;

public class BaseApplication extends Application implements App {

    private AppComponent mAppComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        AlpcerLoginManager.init(this);
        DeviceUtils.init(this);
        // A poll cancelled in its sleep (CameraConnectActivity) ends in an InterruptedException that no
        // subscriber is left to take; RxJava would hand it to the thread's uncaught handler, ending the app.
        RxJavaPlugins.setErrorHandler(KLog::e);
        LocalDatabase.init(this);
        UiUtils.init(this);
        mAppComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
    }

    @Override
    public AppComponent getAppComponent() {
        return mAppComponent;
    }
}
