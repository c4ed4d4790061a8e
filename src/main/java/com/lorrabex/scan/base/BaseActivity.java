package com.lorrabex.scan.base;

import android.widget.TextView;

import com.jess.arms.mvp.IPresenter;
import com.lorrabex.scan.R;

/**
 * The app's MVPArms screen base: a layout with a title bar whose title view is tv_title.
 */
public abstract class BaseActivity<P extends IPresenter> extends com.jess.arms.base.BaseActivity<P> {

    public void setToolTitle(int titleRes) {
        setTitle(titleRes);
        TextView title = findViewById(R.id.tv_title);
        if (title != null) {
            title.setText(titleRes);
        }
    }
}
