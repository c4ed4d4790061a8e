/*
 * Gives the plan label screen's Dagger component its contract bindings. The view instance is
 * passed in at construction. PlanLabelOperationModel, built by Dagger, is exposed as the Model
 * interface. Both are held once per ActivityScope.
 */
package com.lorrabex.scan.di.module;

import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.mvp.contract.PlanLabelOperationContract;
import com.lorrabex.scan.mvp.model.PlanLabelOperationModel;

import dagger.Module;
import dagger.Provides;

@Module
public class PlanLabelOperationModule {

    private final PlanLabelOperationContract.View view;

    public PlanLabelOperationModule(PlanLabelOperationContract.View view) {
        this.view = view;
    }

    @ActivityScope
    @Provides
    PlanLabelOperationContract.View providePlanLabelOperationView() {
        return this.view;
    }

    @ActivityScope
    @Provides
    PlanLabelOperationContract.Model providePlanLabelOperationModel(PlanLabelOperationModel model) {
        return model;
    }
}
