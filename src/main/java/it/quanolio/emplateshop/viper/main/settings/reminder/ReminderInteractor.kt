package it.quanolio.emplateshop.viper.main.settings.reminder

import e.g.a.a.b.a

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Reminders

import java.util.ArrayList

class ReminderInteractor : a(), ReminderContract.Interactor, k.b.b.c.a {

    // Resolved lazily from the Koin root scope
    private val eventLogManager: EventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().c().i().g<EventLogManager>(EventLogManager::class, null, null)
    }
    override fun logUpdatedReminderSettings() {
        eventLogManager.logUpdatedReminderSettings()
    }

    /**
     * Reads and writes go straight to Reminders.reminders, so each assignment replaces the shared
     * settings at once.
     */
    override var reminderSettings: ReminderSettings
        get() {
            return Reminders.reminders
        }
        set(value) {
            Reminders.reminders = value
        }

    /**
     * Keeps the time of day and clears only the weekdays.
     */
    override fun disableReminders() {
        Reminders.reminders = ReminderSettings(Reminders.reminders.timeOfDay, ArrayList())
    }
}
