/*
 * Keeps reminder settings as Gson JSON in shared preferences under the REMINDERS key. Every write
 * through setReminders, including through the reminders property and disableReminders, also passes
 * the settings to ReminderPlanner.scheduleNotifications. It then enables the ReminderPlanner
 * component only when at least one weekday is chosen and disables it otherwise.
 */
package it.quanolio.emplateshop.data.local.settings

import android.content.ComponentName
import android.content.pm.PackageManager

import com.google.gson.Gson

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.notifications.ReminderPlanner
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.util.Date

class Reminders {
    companion object {

        private fun disableBroadCastReceiver() {
            val receiver = ComponentName(QuanolioShopApp.appContext(), ReminderPlanner::class.java)
            val pm = QuanolioShopApp.appContext().packageManager
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
        }

        private fun enableBroadCastReceiver() {
            val receiver = ComponentName(QuanolioShopApp.appContext(), ReminderPlanner::class.java)
            val pm = QuanolioShopApp.appContext().packageManager
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
        }

        fun disableReminders(){
            setReminders(ReminderSettings(Date(), mutableListOf()))
        }

        // Property form of getReminders/setReminders, for callers that read or assign
        // Reminders.reminders.
        var reminders: ReminderSettings
            /**
             * JvmName is needed because the property's default JVM accessor names would clash with
             * the explicit getReminders and setReminders functions.
             */
            @JvmName("reminders") get() = getReminders()
            @JvmName("reminders") set(value) = setReminders(value)

        fun getReminders(): ReminderSettings{
            // With nothing stored yet, the default JSON decodes to the current time with no
            // weekdays, which reads as disabled.
            val json =
                QuanolioShopApp.sharedPrefs.getString(
                    PrefKeys.REMINDERS.name,
                    Gson().toJson(ReminderSettings(Date(), mutableListOf()))
                )
            return Gson().fromJson(json, ReminderSettings::class.java)
        }

        fun setReminders(reminderSettings: ReminderSettings){
            val json = Gson().toJson(reminderSettings)
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a following getReminders already sees the new value.
            QuanolioShopApp.sharedPrefs.edit().putString(PrefKeys.REMINDERS.name, json).apply()
            ReminderPlanner.scheduleNotifications(reminderSettings, QuanolioShopApp.appContext())

            if (reminderSettings.weekdays.isNotEmpty())
                enableBroadCastReceiver()
            else
                disableBroadCastReceiver()
        }
    }
}
