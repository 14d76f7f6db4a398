/*
 * A closed set of settings UI events, currently only a shop-choice click.
 */
package it.quanolio.emplateshop.viper.main.settings

import it.quanolio.emplateshop.viper.common.event.UiEvent

sealed class SettingsEvents : UiEvent {

    object ChooseShopClick : SettingsEvents()

}
