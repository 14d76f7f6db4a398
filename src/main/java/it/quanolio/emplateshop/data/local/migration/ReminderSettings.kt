/*
 * Raw reminder entry from the older preferences: weekday index, time string and disabled flag.
 */
package it.quanolio.emplateshop.data.local.migration

data class ReminderSettings(val weekDay : Int, val timeOfDay : String, val disabled: Boolean)
