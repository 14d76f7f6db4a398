/*
 * Moves settings from the older preference format into the current stores. migrateToSharedPrefs
 * first hands the saved token and user to Auth, then converts the old reminder entry. The entry
 * has a weekday index and an hour:minute string. It is saved through Reminders.setReminders, which
 * also schedules notifications.
 */
package it.quanolio.emplateshop.data.local.migration

import com.google.gson.annotations.SerializedName

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.Token
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.data.local.settings.Weekday

import java.util.Calendar

data class NativescriptPreferences(
        @SerializedName("user_email")
        val email: String,
        @SerializedName("user_password")
        val password: String,
        @SerializedName("user_token")
        val token: Token,
        @SerializedName("onboarding_finish_key")
        val finishedOnboarding: Boolean,
        @SerializedName("reminder_settings")
        private val reminderSettings: ReminderSettings,
        @SerializedName("local_user_key")
        private val shopUser: ShopUser
){
    private fun migrateAuth(){
        Auth.useNewToken(token)
        Auth.setUser(shopUser)
    }

    private fun migrateReminders(){
        val cal = Calendar.getInstance()
        // If the string does not split into exactly two parts, the calendar keeps the current hour
        // and minute; seconds and milliseconds always keep the current moment's values.
        val splitTimes = reminderSettings.timeOfDay.split(":")
        if (splitTimes.size == 2) {
            cal.set(Calendar.HOUR_OF_DAY, splitTimes[0].toInt())
            cal.set(Calendar.MINUTE, splitTimes[1].toInt())
        }
        // Old weekday index counts from Monday; anything unknown falls back to Monday
        val migratedWeekday = when(reminderSettings.weekDay){
            // For example, a stored weekDay of 3 becomes THURSDAY, while 7 or -1 becomes MONDAY.
            1 -> Weekday.TUESDAY
            2 -> Weekday.WEDNESDAY
            3 -> Weekday.THURSDAY
            4 -> Weekday.FRIDAY
            5 -> Weekday.SATURDAY
            6 -> Weekday.SUNDAY
            else -> Weekday.MONDAY
        }
        // The name is fully qualified because this package has its own ReminderSettings; the
        // result always holds one weekday, so setReminders enables the reminder receiver.
        Reminders.setReminders(it.quanolio.emplateshop.data.local.settings.ReminderSettings(cal.time, mutableListOf(migratedWeekday)))
    }

    fun migrateToSharedPrefs(){
        migrateAuth()
        migrateReminders()
    }
}
