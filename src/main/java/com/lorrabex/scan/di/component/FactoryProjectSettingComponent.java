/*
 * Dagger component for the project setting screen: joins its module's view and model bindings with
 * the app-wide AppComponent and fills FactoryProjectSettingActivity's injected fields.
 */
package com.lorrabex.scan.di.component;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.di.module.FactoryProjectSettingModule;
import com.lorrabex.scan.mvp.ui.activity.FactoryProjectSettingActivity;

import dagger.Component;

@ActivityScope
@Component(modules = FactoryProjectSettingModule.class, dependencies = AppComponent.class)
public interface FactoryProjectSettingComponent {

    void inject(FactoryProjectSettingActivity activity);
}
