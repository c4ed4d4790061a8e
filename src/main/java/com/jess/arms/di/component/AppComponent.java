package com.jess.arms.di.component;

import android.app.Application;

import com.jess.arms.di.module.AppModule;
import com.jess.arms.widget.imageloader.ImageLoader;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    Application application();

    ImageLoader imageLoader();
}
