/*
 * Defines the VIPER contract for the shop selector. The interactor covers remote calls, saving to
 * preferences, analytics and clearing cached campaign data. The routing leads to the main screen.
 * The view exposes a stream of UI events and accepts states. Module's companion hands out an
 * interactor and a routing: it returns an assigned instance if one is set, and otherwise creates a
 * new default.
 */
package it.quanolio.emplateshop.viper.shop_selector

import android.app.Activity
import android.os.Bundle

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ViperView

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.viper.common.event.UiEvent

interface ShopSelectorContract {

    interface Interactor : ViperRxInteractor {
        fun getAllPossibleShopsToManage(): Single<List<ManageableShop>>
        fun getMe(): Single<ShopUser>
        fun saveHasMoreShopsToManage(hasMoreShopsToManage: Boolean)
        fun saveShop(shop: ManageableShop)
        fun saveShopUser(shopUser: ShopUser)
        fun logShopChangedEvent(shopId: Int, shopName: String)

        fun subscribeUserFromNotifications(shopUser: ShopUser)
        fun unsubscribeUserFromNotifications(shopUser: ShopUser)

        /**
         * This is nullable, unlike getCurrentShop, so callers must handle the case where no user
         * is present.
         */
        fun getShopUser(): ShopUser?
        fun getCurrentShop(): ManageableShop

        fun clearCategories()
        fun clearParameters()
    }

    interface Routing : ViperRxRouting<Activity> {
        fun goToMain()
    }

    interface View : ViperView {
        override fun getArgs(): Bundle?
        val uiEvents: Observable<UiEvent>

        fun setState(uiState: ShopSelectorState)
    }

    class Module {

        companion object {
            /**
             * These can be set from within the module. While one is non-null, the matching factory
             * returns it instead of creating a default.
             */
            internal var interactor: Interactor? = null
            internal var routing: Routing? = null

            /**
             * When no override is set, each call builds a new ShopSelectorInteractor, so callers
             * do not share one instance.
             */
            fun interactor(): Interactor = interactor ?: ShopSelectorInteractor()

            fun routing(): Routing = routing ?: ShopSelectorRouting()
        }
    }
}
