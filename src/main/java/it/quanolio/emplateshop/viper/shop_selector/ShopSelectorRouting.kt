/*
 * Sends the user from the shop selector to the main screen by starting it from the related
 * activity and then finishing that activity; without an activity, nothing happens.
 */
package it.quanolio.emplateshop.viper.shop_selector

import android.app.Activity
import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting
import it.quanolio.emplateshop.viper.main.MainStarter

class ShopSelectorRouting: BaseRxRouting<Activity>()
        , ShopSelectorContract.Routing {

    private val mainStarter by lazy { MainStarter() }

    override fun goToMain() {
        this.relatedContext?.let { mainStarter.start(it) }
        this.relatedContext?.finish()
    }
}
