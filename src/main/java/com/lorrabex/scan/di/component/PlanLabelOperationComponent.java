/*
 * Dagger component for the plan label screen: joins its module's bindings with AppComponent and
 * fills PlanLabelOperationActivity's injected fields.
 */
package com.lorrabex.scan.di.component;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.di.module.PlanLabelOperationModule;
import com.lorrabex.scan.mvp.ui.activity.PlanLabelOperationActivity;

import dagger.Component;

@ActivityScope
@Component(modules = PlanLabelOperationModule.class, dependencies = AppComponent.class)
public interface PlanLabelOperationComponent {
    void inject(PlanLabelOperationActivity activity);
}
