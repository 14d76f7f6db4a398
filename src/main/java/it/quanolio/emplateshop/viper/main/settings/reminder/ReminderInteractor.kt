/*
 * Interactor that proxies reminder settings to the shared Reminders holder and forwards update
 * events to an EventLogManager obtained from Koin.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Reminders

import java.util.ArrayList

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class ReminderInteractor : BaseRxInteractor(), ReminderContract.Interactor, KoinComponent {

    // Resolved lazily from the Koin root scope
    private val eventLogManager: EventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<EventLogManager>()
    }
    override fun logUpdatedReminderSettings() {
        eventLogManager.logUpdatedReminderSettings()
    }

    /**
     * Not cached here: every get reads Reminders.reminders afresh and every set overwrites it.
     */
    override var reminderSettings: ReminderSettings
        get() {
            return Reminders.reminders
        }
        set(value) {
            Reminders.reminders = value
        }

    /**
     * Keeps the stored time of day but replaces the weekday list with an empty one, so reminders
     * stay configured yet select no day.
     */
    override fun disableReminders() {
        Reminders.reminders = ReminderSettings(Reminders.reminders.timeOfDay, ArrayList())
    }
}
