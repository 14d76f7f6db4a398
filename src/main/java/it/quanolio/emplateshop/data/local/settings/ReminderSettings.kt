/*
 * Holds the reminder time and the chosen weekdays and renders them as display text; an empty
 * weekday list means reminders are off, so only the disabled text is shown.
 */
package it.quanolio.emplateshop.data.local.settings

import android.content.Context

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.local.Dateformatter

import java.util.Date

data class ReminderSettings (val timeOfDay: Date, val weekdays: List<Weekday>){
    fun fullString(context: Context): String {
        var string = weekDaysAsString(context)
        if (weekdays.isNotEmpty()) {
            string += " " + context.getString(R.string.at_clock) + Dateformatter.timeOfDay(timeOfDay)
        }
        return string
    }

    fun weekDaysAsString(context: Context): String {
        return if (weekdays.isEmpty())
            context.getString(R.string.disabled)
        else {
            var chainString = ""
            weekdays.forEach { chainString += ", " + context.getString(it.resourceId) }
            // Each name gets a ", " prefix and substring(2) drops the first one, so [MONDAY,
            // FRIDAY] yields "Monday, Friday" with English resources.
            chainString.substring(2)
        }
    }
}
