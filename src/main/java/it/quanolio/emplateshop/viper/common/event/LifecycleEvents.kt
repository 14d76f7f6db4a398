/*
 * Declares lifecycle UI events; the only one signals view creation.
 */
package it.quanolio.emplateshop.viper.common.event

sealed class LifecycleEvents: UiEvent{
    object OnViewCreated : LifecycleEvents()
}
