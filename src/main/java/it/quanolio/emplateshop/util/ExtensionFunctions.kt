package it.quanolio.emplateshop.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Shared by parsing and formatting; Z reads and writes a numeric offset such as +0000.
 */
val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) //dateformat pattern in iso8601

/**
 * Throws ParseException when the text does not match the pattern.
 */
@Throws(ParseException::class)
fun String.getCalendarFromString(): Calendar {
    val data = simpleDateFormat.parse(this)
    val c = Calendar.getInstance()
    c.time = data
    return c
}

fun String.isNotNullOrEmpty() = !this.isNullOrEmpty()

/**
 * Compares day-of-year and year, each in its own calendar's time zone.
 */
fun Calendar.isSameDay(cal2: Calendar) =
        this.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && this.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)

fun String.nullIfEmpty(): String? {
    return if (this.isEmpty()) null else this
}

/**
 * Returns [Calendar] as  [String] object.
 */
fun Calendar.toSDFString(): String {
    //set the format to utc
    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
    //create string with given format
    return simpleDateFormat.format(this.time)
}
