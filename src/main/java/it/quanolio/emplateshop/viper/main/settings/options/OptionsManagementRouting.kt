/*
 * Routing with no members of its own; it relies wholly on BaseRxRouting over an Activity.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import android.app.Activity

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

class OptionsManagementRouting : BaseRxRouting<Activity>(), OptionsManagementContract.Routing {

}
