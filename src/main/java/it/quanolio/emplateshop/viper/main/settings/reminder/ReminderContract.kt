package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.Activity

import e.d.a.a.c
import e.g.a.b.a.b

import f.a.l_2

import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Weekday

import java.util.Date

/**
 * Reminder screen: the view exposes user edits as streams, the interactor holds the stored
 * settings, and routing only closes the screen.
 */
interface ReminderContract {
    interface View : c{
        fun showTimeOfDayDialog()
        fun showWeekdayDialog()
        fun showReminderSettings(reminderSettings: ReminderSettings)
        val timeOfDayUpdated: l_2<Date>
        val weekDaysUpdated: l_2<List<Weekday>>
        val disableClicks: l_2<ButtonClick>
    }

    interface Routing : e.g.a.b.c.b<Activity> {
        fun finish()

    }

    interface Interactor : b {
        fun logUpdatedReminderSettings()
        var reminderSettings: ReminderSettings
        fun disableReminders()
    }
}
