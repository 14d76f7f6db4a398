// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.routing;

import android.content.Context;

import androidx.annotation.Nullable;

import com.mateuszkoslacz.moviper.iface.view.ContextHolder;

public interface CommonViperRouting<RelatedContext extends Context> {

    /** Takes the context of the view the presenter was attached to. */
    void attach(ContextHolder contextHolder);

    /** Drops the context; retainInstance is true on a configuration change. */
    void detach(boolean retainInstance);

    /** The attached context, or null when none is attached (or it was collected). */
    @Nullable
    RelatedContext getRelatedContext();

    boolean isContextAttached();
}
