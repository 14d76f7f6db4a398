/*
 * Lists the days Monday first, each paired with its display string resource and the matching
 * java.util.Calendar day constant, whose own numbering starts at Sunday instead.
 */
package it.quanolio.emplateshop.data.local.settings

import it.quanolio.emplateshop.R

import java.util.Calendar

enum class Weekday(val resourceId: Int, val calendarConstant: Int) {
    MONDAY(R.string.monday, Calendar.MONDAY),
    TUESDAY(R.string.tuesday, Calendar.TUESDAY),
    WEDNESDAY(R.string.wednesday, Calendar.WEDNESDAY),
    THURSDAY(R.string.thursday, Calendar.THURSDAY),
    FRIDAY(R.string.friday, Calendar.FRIDAY),
    SATURDAY(R.string.saturday, Calendar.SATURDAY),
    SUNDAY(R.string.sunday, Calendar.SUNDAY),
}
