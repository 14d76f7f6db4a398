/*
 * Routing whose finish closes the related Activity when one is attached, doing nothing otherwise.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.Activity

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

class ReminderRouting : BaseRxRouting<Activity>(), ReminderContract.Routing {
    override fun finish() {
        relatedContext?.finish()
    }

}
