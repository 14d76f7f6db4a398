/*
 * Presenter that wires the view's three event streams to the interactor and redraws the view after
 * each change. attachView first shows the current settings, then subscribes to disable clicks,
 * time updates and weekday updates, registering each subscription through addSubscription. Every
 * handler replaces the whole settings object, keeping the field its event doesn't touch, and then
 * re-renders from the interactor's value.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Weekday
import it.quanolio.emplateshop.viper.common.BaseViperPresenter

import java.util.ArrayList

class ReminderPresenter : BaseViperPresenter<ReminderContract.View, ReminderContract.Interactor, ReminderContract.Routing>(), ViperPresenter<ReminderContract.View> {
    override fun createInteractor(): ReminderContract.Interactor = ReminderInteractor()

    override fun createRouting(): ReminderContract.Routing = ReminderRouting()

    override fun attachView(view: ReminderContract.View?) {
        super.attachView(view)
        view?.showReminderSettings(interactor.reminderSettings)
        addSubscription(view?.disableClicks
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer {
                    interactor.disableReminders()
                    updateReminderViews(view)
                }))
        // Only time changes are logged; weekday changes and disable clicks are not.
        addSubscription(view?.timeOfDayUpdated
                ?.doOnNext { interactor.logUpdatedReminderSettings() }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer {
                    interactor.reminderSettings = ReminderSettings(it, interactor.reminderSettings.weekdays)
                    updateReminderViews(view)
                }))
        addSubscription(view?.weekDaysUpdated
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer {
                    // Copies the emitted list into a new ArrayList so the stored settings don't
                    // share the list the dialog built.
                    interactor.reminderSettings = ReminderSettings(interactor.reminderSettings.timeOfDay, ArrayList<Weekday>(it))
                    updateReminderViews(view)
                }))
    }

    private fun updateReminderViews(view: ReminderContract.View) {
        view.showReminderSettings(interactor.reminderSettings)
    }
}
