// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.base.view.fragment.autoinject.passive;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter;
import com.mateuszkoslacz.moviper.iface.view.ViperView;

/**
 * A fragment that inflates getLayoutId() (when not 0), lets the subclass find its views, then makes
 * its presenter and attaches itself to it in onViewCreated; the presenter is detached in
 * onDestroyView.
 */
public abstract class ViperAiPassiveFragment<V extends MvpView> extends Fragment implements ViperView {

    private ViperPresenter<V> presenter;

    public abstract ViperPresenter<V> createPresenter();

    /** 0 means the subclass inflates its own view in onCreateView. */
    @LayoutRes
    public int getLayoutId() {
        return 0;
    }

    /** Called with the created view, before the presenter is attached. */
    public void injectViews(@NonNull View view) {
    }

    public ViperPresenter<V> getPresenter() {
        return presenter;
    }

    /** The host activity; declared non-null because views only ask for it while attached. */
    @NonNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public Context getContext() {
        return getActivity();
    }

    @Nullable
    @Override
    public Bundle getArgs() {
        return getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        return layoutId != 0 ? inflater.inflate(layoutId, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injectViews(view);
        presenter = createPresenter();
        presenter.attachView((V) this);
    }

    @Override
    public void onDestroyView() {
        // A new presenter is made with every new view, so this one keeps nothing.
        presenter.detachView(false);
        super.onDestroyView();
    }
}
