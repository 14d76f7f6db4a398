// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.interactor;

public interface ViperRxInteractor extends CommonViperInteractor {
}
