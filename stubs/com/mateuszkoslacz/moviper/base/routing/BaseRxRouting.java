// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.base.routing;

import android.content.Context;

import androidx.annotation.Nullable;

import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting;
import com.mateuszkoslacz.moviper.iface.view.ContextHolder;

import java.lang.ref.WeakReference;

/** Holds the view's context weakly between attach and detach, so routing never leaks a screen. */
public abstract class BaseRxRouting<RelatedContext extends Context> implements ViperRxRouting<RelatedContext> {

    @Nullable
    private WeakReference<RelatedContext> contextReference;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(ContextHolder contextHolder) {
        contextReference = new WeakReference<>((RelatedContext) contextHolder.getContext());
    }

    @Override
    public void detach(boolean retainInstance) {
        if (contextReference != null) contextReference.clear();
        contextReference = null;
    }

    @Nullable
    @Override
    public RelatedContext getRelatedContext() {
        return contextReference == null ? null : contextReference.get();
    }

    @Override
    public boolean isContextAttached() {
        return getRelatedContext() != null;
    }
}
