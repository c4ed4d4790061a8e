package com.jess.arms.base.delegate;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jess.arms.di.component.AppComponent;

public interface IActivity {

    void setupActivityComponent(AppComponent appComponent);

    /**
     * @return the layout to show, or 0 when the activity sets its own content
     */
    int initView(@Nullable Bundle savedInstanceState);

    void initData(@Nullable Bundle savedInstanceState);
}
