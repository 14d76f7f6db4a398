// Stand-in for the Moviper VIPER library (com.mateuszkoslacz.moviper), which no registry serves: only the members this app calls.
package com.mateuszkoslacz.moviper.iface.view;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** What a routing needs from a view: its context and the arguments it was started with. */
public interface ContextHolder {

    @NonNull
    Context getContext();

    @Nullable
    Bundle getArgs();
}
