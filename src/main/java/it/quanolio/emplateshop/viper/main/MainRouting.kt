/*
 * Moves the user away from the main screen. It can start the campaign editor, the login screen or
 * a web page with terms, or it can switch bottom-navigation tabs on the current activity. Every
 * call goes through relatedContext, which is the activity this routing is attached to. The safe
 * calls skip each step when no activity is attached. Both login routes also finish the current
 * activity, so pressing back does not return to it.
 */
package it.quanolio.emplateshop.viper.main

import android.app.Activity
import android.content.Intent
import android.view.Menu
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.viper.main.reservation.QuanolioWebActivity
import org.jetbrains.anko.intentFor

class MainRouting : BaseRxRouting<Activity>(), MainContract.Routing {

    override fun createCampaign() {
        val createIntent = Intent(relatedContext, CreateEditCampaignActivity::class.java)
        relatedContext?.startActivity(createIntent)
        // This must follow startActivity so that the upward slide applies to the editor's opening
        // transition.
        relatedContext?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun goToCampaigns() {
        // Selects the tab by triggering its menu item instead of starting an activity, so the main
        // activity stays open and its menu handler swaps the content. Nothing happens if the
        // layout has no bottom_navigation view.
        relatedContext?.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.menu?.performIdentifierAction(R.id.tab_campaigns, Menu.NONE)
    }

    override fun goToLogin() {
        relatedContext?.startActivity(relatedContext?.let {
            it.intentFor<LoginActivity>()
        })
        // Finishing right after starting login drops the main screen from the back stack.
        relatedContext?.finish()
    }

    override fun goToLoginWithError(error: Throwable) {
        relatedContext?.startActivity(relatedContext?.let {
            // Works like goToLogin but adds the AUTH_ERROR flag set to true. The Throwable itself
            // is not passed along.
            it.intentFor<LoginActivity>(IntentKeys.AUTH_ERROR.name to true)
        })
        relatedContext?.finish()
    }


    override fun goToSettings() {
        relatedContext?.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.menu?.performIdentifierAction(R.id.tab_settings, Menu.NONE)
    }

    override fun showTerms(id: Int) {
        relatedContext?.startActivity(relatedContext?.let {
            // The URL ends with the given id; for example, id 7 yields a path ending in /eula/7.
            // The title extra is the already resolved string, not the resource id.
            it.intentFor<QuanolioWebActivity>(
                    IntentKeys.WEB_ACTIVITY_URL_TAG.name to "https://storefront.example/shop-admin/pages/eula/$id",
                    IntentKeys.WEB_ACTIVITY_TITLE_RES_TAG.name to relatedContext?.getString(R.string.eula_dialog_read))
        })
    }
}
