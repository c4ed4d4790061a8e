/*
 * Dagger component for the whole app, built from AppModule. Each screen's setupActivityComponent
 * receives it and takes the app-wide objects from its getters.
 */
package com.jess.arms.di.component;

import android.app.Application;

import com.jess.arms.di.module.AppModule;
import com.jess.arms.integration.AppManager;
import com.jess.arms.widget.imageloader.ImageLoader;
import com.lorrabex.scan.retrofit.AlpcerApi;

import javax.inject.Singleton;

import dagger.Component;
import me.jessyan.rxerrorhandler.core.RxErrorHandler;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    Application application();

    ImageLoader imageLoader();

    RxErrorHandler rxErrorHandler();

    AppManager appManager();

    AlpcerApi alpcerApi();
}
