/*
 * Abstraction for looking up strings by resource id.
 */
package it.quanolio.emplateshop.viper.common

import androidx.annotation.StringRes

interface IResourceProvider {
    fun getString(@StringRes id: Int): String
}
