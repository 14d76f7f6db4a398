// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.routing;

import android.content.Context;

public interface ViperRxRouting<RelatedContext extends Context> extends CommonViperRouting<RelatedContext> {
}
