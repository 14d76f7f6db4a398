// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.base.presenter;

import androidx.annotation.Nullable;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor;
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter;
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting;
import com.mateuszkoslacz.moviper.iface.view.ContextHolder;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A presenter with an interactor and a routing (made once, in the constructor) and the Rx
 * subscriptions it opens while a view is attached.
 */
public abstract class BaseRxPresenter<V extends MvpView, I extends ViperRxInteractor, R extends ViperRxRouting<?>>
        implements ViperPresenter<V> {

    private final I interactor;
    private final R routing;
    @Nullable
    private V view;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public BaseRxPresenter() {
        interactor = createInteractor();
        routing = createRouting();
    }

    public abstract I createInteractor();

    public abstract R createRouting();

    public I getInteractor() {
        return interactor;
    }

    public R getRouting() {
        return routing;
    }

    /** The attached view, or null when none is attached. */
    @Nullable
    public V getView() {
        return view;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
        if (view instanceof ContextHolder) routing.attach((ContextHolder) view);
        interactor.attach();
    }

    @Override
    public void detachView(boolean retainInstance) {
        if (!retainInstance) subscriptions.clear();
        routing.detach(retainInstance);
        interactor.detach(retainInstance);
        view = null;
    }

    /** Keeps a subscription until the view is detached for good; null is ignored. */
    protected void addSubscription(@Nullable Disposable subscription) {
        if (subscription != null) subscriptions.add(subscription);
    }

    @Override
    public String getName() {
        return getClass().getName();
    }
}
