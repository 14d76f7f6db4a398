// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.interactor;

public interface CommonViperInteractor {

    /** Called when the presenter gets its view. */
    void attach();

    /** Called when the presenter loses its view; retainInstance is true on a configuration change. */
    void detach(boolean retainInstance);
}
