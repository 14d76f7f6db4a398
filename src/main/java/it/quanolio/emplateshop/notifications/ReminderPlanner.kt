/*
 * Schedules repeating weekly reminder alarms from ReminderSettings, one per selected weekday, and
 * each alarm delivers a broadcast to NotificationPublisher. scheduleNotifications first cancels
 * the alarms for every Weekday, then sets new ones only for reminderSettings.weekdays, so calling
 * it again replaces the whole schedule. After a reboot this receiver rebuilds the schedule from
 * Reminders.reminders, because AlarmManager alarms are cleared when the device restarts.
 */
package it.quanolio.emplateshop.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.data.local.settings.Weekday

import java.util.Calendar
import java.util.Date

/**
 * [BroadcastReceiver] in charge of registering [NotificationPublisher] as a receiver for
 * [AlarmManager] alarms
 */
class ReminderPlanner : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // only reschedule once the device has booted
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        scheduleNotifications(Reminders.reminders, context)
    }

    companion object {
        /**
         * The weekday's Calendar constant serves as both request code and extra, so each weekday
         * maps to one PendingIntent that can be rebuilt later to cancel or replace its alarm.
         * NotificationPublisher also receives that constant as its notification id.
         */
        private fun pendingIntent(context: Context, weekday: Weekday): PendingIntent {
            val notificationIntent = Intent(context, NotificationPublisher::class.java)
            notificationIntent.putExtra(NOTIFICATION_ID, weekday.calendarConstant)
            return PendingIntent.getBroadcast(
                context,
                weekday.calendarConstant,
                notificationIntent,
                0
            )
        }

        fun scheduleNotifications(reminderSettings: ReminderSettings, context: Context) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // remove previous schedule
            Weekday.values().forEach {
                // Cancelling every weekday, not only the selected ones, also removes alarms for
                // days that were dropped from the settings.
                alarmManager.cancel(pendingIntent(context, it))
            }

            reminderSettings.weekdays.forEach {
                val calendar = Calendar.getInstance()
                // Starts from the stored timeOfDay, date included, then moves to the chosen
                // weekday in that week while keeping the hour and minute.
                calendar.time = reminderSettings.timeOfDay
                calendar.set(
                    Calendar.DAY_OF_WEEK,
                    it.calendarConstant
                )
                // A trigger earlier than now moves on by whole weeks rather than firing at once.
                while (calendar.time.before(Date()))
                    // For example, a Monday 09:00 reminder computed on a Wednesday first lands on
                    // the past Monday and is pushed to next Monday; a timeOfDay dated long ago
                    // goes round once per elapsed week.
                    calendar.add(Calendar.WEEK_OF_YEAR, 1)
                val pendingIntent = pendingIntent(
                    context,
                    it
                )
                // Repeats every seven days from the first trigger; because the alarm is inexact,
                // the system may batch or delay delivery past the set time.
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    AlarmManager.INTERVAL_DAY * 7,
                    pendingIntent
                )
            }
        }
    }
}
