package it.quanolio.emplateshop.viper.main.settings.options

import android.app.Activity

import e.g.a.a.d.a

/**
 * Adds no members; it only joins the base class to the contract's Routing.
 */
class OptionsManagmentRouting : a<Activity>(), OptionsManagementContract.Routing {

}
