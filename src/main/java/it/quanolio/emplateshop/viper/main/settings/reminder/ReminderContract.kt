/*
 * Declares the reminder module's contract: a view that renders settings and exposes user choices
 * as Observables, a routing that can close the screen, and an interactor that reads, writes,
 * disables and logs reminder settings.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.Activity

import com.hannesdorfmann.mosby.mvp.MvpView
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting

import io.reactivex.Observable

import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Weekday

import java.util.Date

interface ReminderContract {
    interface View : MvpView{
        fun showTimeOfDayDialog()
        fun showWeekdayDialog()
        fun showReminderSettings(reminderSettings: ReminderSettings)
        val timeOfDayUpdated: Observable<Date>
        val weekDaysUpdated: Observable<List<Weekday>>
        val disableClicks: Observable<ButtonClick>
    }

    interface Routing : ViperRxRouting<Activity> {
        fun finish()

    }

    interface Interactor : ViperRxInteractor {
        fun logUpdatedReminderSettings()
        /**
         * Read and written whole; callers replace it with a new ReminderSettings instead of
         * changing it in place.
         */
        var reminderSettings: ReminderSettings
        fun disableReminders()
    }
}
