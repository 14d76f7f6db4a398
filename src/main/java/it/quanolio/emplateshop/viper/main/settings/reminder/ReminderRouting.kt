package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.Activity

import e.g.a.a.d.a

class ReminderRouting : a<Activity>(), ReminderContract.Routing {
    override fun finish() {
        // Does nothing when no context is attached.
        relatedContext?.finish()
    }

}
