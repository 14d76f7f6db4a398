// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter;
import com.mateuszkoslacz.moviper.iface.view.ViperView;

/**
 * An activity that sets its layout, lets the subclass find its views, then makes its presenter and
 * attaches itself to it; the presenter is detached in onDestroy.
 */
public abstract class ViperAiPassiveActivity<V extends MvpView> extends AppCompatActivity implements ViperView {

    private ViperPresenter<V> presenter;

    public abstract ViperPresenter<V> createPresenter();

    @LayoutRes
    public abstract int getLayoutId();

    /** Called after setContentView, before the presenter is attached. */
    public void injectViews() {
    }

    public ViperPresenter<V> getPresenter() {
        return presenter;
    }

    @NonNull
    @Override
    public Context getContext() {
        return this;
    }

    @Nullable
    @Override
    public Bundle getArgs() {
        return getIntent().getExtras();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        injectViews();
        presenter = createPresenter();
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        // A new presenter is made with every onCreate, so this one keeps nothing.
        presenter.detachView(false);
        super.onDestroy();
    }
}
