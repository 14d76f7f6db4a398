// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.base.interactor;

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor;

/** An interactor that needs nothing on attach or detach; subclasses override what they need. */
public abstract class BaseRxInteractor implements ViperRxInteractor {

    @Override
    public void attach() {
    }

    @Override
    public void detach(boolean retainInstance) {
    }
}
