package com.lorrabex.scan.mvp.model;

import com.jess.arms.di.scope.ActivityScope;
import com.lorrabex.scan.mvp.contract.FactoryProjectSettingContract;

import javax.inject.Inject;

/**
 * The settings screen's model: the presenter talks to AlpcerApi and the local database itself, so it
 * holds nothing.
 */
@ActivityScope
public class FactoryProjectSettingModel implements FactoryProjectSettingContract.Model {

    @Inject
    public FactoryProjectSettingModel() {
    }

    @Override
    public void onDestroy() {
    }
}
