/*
 * Events the shop selector screen sends to its presenter: screen creation, with the shop list from
 * the intent (null if absent), and a shop being clicked.
 */
package it.quanolio.emplateshop.viper.shop_selector

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.event.UiEvent

sealed class ShopSelectorEvent : UiEvent {
    data class OnCreate(val manageableShops: List<ManageableShop>?) : ShopSelectorEvent()
    data class ShopClicked(val manageableShop: ManageableShop) : ShopSelectorEvent()
}
