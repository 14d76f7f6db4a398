/*
 * Formats dates as display strings, with text taken from localized resources through
 * QuanolioShopApp: a relative expiry phrase, a zero-padded day/month/year form and a short time of
 * day.
 */
package it.quanolio.emplateshop.data.local

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Dateformatter {

    companion object {

        private fun string(resId: Int): String {
            return QuanolioShopApp.resources().getString(resId)
        }

        private fun Int.withLeadingZero(): String {
            return if (this < 10) "0$this" else this.toString()
        }

        fun expiresString(date: Date): String {

            // Long division truncates toward zero, so a date 90 minutes ahead gives minutes 90,
            // hours 1, days 0 and takes the hours branch with the singular unit. A date 30 seconds
            // in the past gives 0 minutes, not a negative number, and is shown as 0 minutes.
            val minutes = (date.time - Date().time) / 60 / 1000 // minutes
            val hours = minutes / 60 // hours
            val days = hours / 24 // days
            val expires = string(R.string.expires_in)

            // Only dates at least a full minute past count as expired; dates seven or more days
            // ahead show the medium date instead of a count.
            return if (minutes < 0) // expired
                string(R.string.expired_the) + DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(date)
            else if (minutes < 60) // minutes
                "$expires " + minutes + " " + string(if (minutes == 1L) R.string.minute else R.string.minutes)
            else if (hours < 24) // hours
                "$expires " + hours + " " + string(if (hours == 1L) R.string.hour else R.string.hours)
            else if (days < 7) // days
                "$expires " + days + " " + string(if (days == 1L) R.string.day else R.string.days_lowercase)
            else
                string(R.string.expires_date) + " " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(date)
        }

        fun formatToDate(date: Date): String {

            val instance = Calendar.getInstance()
            instance.time = date



            // Calendar months start at zero, hence the +1; for example, 5 March 2024 becomes
            // "05/03/2024", and the year is not padded.
            return instance.get(Calendar.DAY_OF_MONTH).withLeadingZero() + "/" + (instance.get(Calendar.MONTH) + 1).withLeadingZero() + "/" + instance.get(
                Calendar.YEAR)
        }

        fun timeOfDay(date: Date): String {

            // The SHORT time style follows the default locale, so it may show 12- or 24-hour time.
            val formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)

            return formatter.format(date)

        }
    }
}
