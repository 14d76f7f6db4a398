/*
 * Implements IResourceProvider by reading strings directly from the supplied Android Context.
 */
package it.quanolio.emplateshop.viper.common

import android.content.Context

import androidx.annotation.StringRes

class ResourceProvider(private val context: Context) : IResourceProvider {
    override fun getString(@StringRes id: Int): String = context.getString(id)
}
