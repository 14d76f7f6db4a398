/*
 * Supplies the OS, device, notification and login details that the event manager copies into each
 * Event, reading every value afresh from the platform or Auth on each call.
 */
package it.quanolio.emplateshop.analytics.event.info

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import it.quanolio.emplateshop.data.api.Auth

/**
 * Used to provide info used to populate Events
 */
class InfoProvider(private val context: Context) : IInfoProvider {

    override fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    override fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // The check is case-sensitive and avoids naming the maker twice: with manufacturer "Abc",
        // model "Abc x1" gives "ABC X1", while model "x1" gives "ABC x1" with the model's case
        // kept.
        return if (model.contains(manufacturer)) {
            model.toUpperCase()
        } else {
            manufacturer.toUpperCase() + " " + model
        }
    }

    override fun notificationsAllowed(): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        return notificationManager.areNotificationsEnabled()
    }

    override fun isLoggedIn(): Boolean {
        return Auth.currentUser() != null
    }
}
