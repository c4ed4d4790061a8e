package com.jess.arms.base;

import android.app.Application;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.component.DaggerAppComponent;
import com.jess.arms.di.module.AppModule;

public class BaseApplication extends Application implements App {

    private AppComponent mAppComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
    }

    @Override
    public AppComponent getAppComponent() {
        return mAppComponent;
    }
}
