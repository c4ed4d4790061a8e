/*
 * Ties the view binding to the fragment's view and the presenter's requests to the fragment
 * itself.
 */
package com.lorrabex.scan.mvp2.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the mvp2 fragments: inflates getLayoutId(), binds the views, creates the presenter (which
 * may be null) and then calls initDate().
 */
public abstract class BaseFragment<P extends IPresenter> extends Fragment {

    protected P presenter;
    private Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Bound against the inflated view, not yet attached to the fragment, because getView() is
        // still null inside onCreateView.
        unbinder = ButterKnife.bind(this, view);
        presenter = setPresenter();
        initDate();
        return view;
    }

    public abstract int getLayoutId();

    public abstract void initDate();

    public abstract P setPresenter();

    public void showMsg(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder is still null if onCreateView never ran. Unbinding here drops the view
        // references when only the view goes, for example on the back stack, while the fragment
        // lives on.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onDestroy() {
        // Requests are disposed only when the fragment itself is destroyed, not when just its view
        // is torn down.
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }
}
