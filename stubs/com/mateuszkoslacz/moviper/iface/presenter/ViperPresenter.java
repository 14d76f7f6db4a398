// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.presenter;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;

public interface ViperPresenter<V extends MvpView> extends MvpPresenter<V> {

    String getName();
}
