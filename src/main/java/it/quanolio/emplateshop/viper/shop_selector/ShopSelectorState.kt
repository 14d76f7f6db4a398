/*
 * Defines the two states the shop selector view renders: a failure carrying its Throwable, or the
 * list of shops to display.
 */
package it.quanolio.emplateshop.viper.shop_selector

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.state.UiState

sealed class ShopSelectorState : UiState {

    data class Error(val error: Throwable) : ShopSelectorState()

    data class DisplayData(val manageableShops: List<ManageableShop>) : ShopSelectorState()
}
