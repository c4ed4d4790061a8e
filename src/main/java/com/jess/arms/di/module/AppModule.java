/*
 * Supplies Dagger with the Application given at construction, one shared RxErrorHandler, and the
 * AlpcerApi current at each request.
 */
package com.jess.arms.di.module;

import android.app.Application;

import com.lorrabex.scan.retrofit.AlpcerApi;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import me.jessyan.rxerrorhandler.core.RxErrorHandler;

@Module
public class AppModule {

    /**
     * Set from the constructor argument, which BaseApplication passes as itself before it builds
     * the component.
     */
    private final Application mApplication;

    public AppModule(Application application) {
        this.mApplication = application;
    }

    @Singleton
    @Provides
    Application provideApplication() {
        return mApplication;
    }

    /**
     * Created once per AppComponent, so every screen that injects it gets the same handler.
     */
    @Singleton
    @Provides
    RxErrorHandler provideRxErrorHandler() {
        return new RxErrorHandler();
    }

    /**
     * Not kept: AlpcerRetrofit builds it again when the server address changes.
     */
    @Provides
    AlpcerApi provideAlpcerApi() {
        return AlpcerRetrofit.getApi();
    }
}
