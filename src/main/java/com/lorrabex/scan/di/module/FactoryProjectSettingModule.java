/*
 * Gives the project setting screen's Dagger component its contract bindings. The view instance is
 * handed in through the constructor. FactoryProjectSettingModel, which Dagger must construct
 * itself, is exposed as the Model interface. Both bindings are held once per ActivityScope.
 */
package com.lorrabex.scan.di.module;

import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.mvp.contract.FactoryProjectSettingContract;
import com.lorrabex.scan.mvp.model.FactoryProjectSettingModel;

import dagger.Module;
import dagger.Provides;

@Module
public class FactoryProjectSettingModule {

    private final FactoryProjectSettingContract.View view;

    public FactoryProjectSettingModule(FactoryProjectSettingContract.View view) {
        this.view = view;
    }

    @ActivityScope
    @Provides
    FactoryProjectSettingContract.View provideFactoryProjectSettingView() {
        return this.view;
    }

    @ActivityScope
    @Provides
    FactoryProjectSettingContract.Model provideFactoryProjectSettingModel(FactoryProjectSettingModel model) {
        return model;
    }
}
