/*
 * Base of the mvp2 activities. onCreate sets the layout from gerResId() and binds the annotated
 * views. It then takes the presenter from setPresenter() and only after that calls initFragment(),
 * so initFragment can use both the views and the presenter. onDestroy first tells a non-null
 * presenter, then unbinds the views.
 */
package com.lorrabex.scan.mvp2.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivity<P extends IPresenter> extends AppCompatActivity {

    protected P presenter;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(gerResId());
        unbinder = ButterKnife.bind(this);
        presenter = setPresenter();
        initFragment();
    }

    public abstract int gerResId();

    public abstract void initFragment();

    public abstract P setPresenter();

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // A subclass with no presenter returns null from setPresenter, so the presenter is checked
        // before use.
        if (presenter != null) {
            presenter.onDestroy();
        }
        unbinder.unbind();
        super.onDestroy();
    }
}
