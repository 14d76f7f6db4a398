/*
 * Passive view that turns clicks on three rows into Rx streams and renders whatever settings the
 * presenter pushes. The time and weekday rows each open a dialog wrapped in a Single, so
 * flatMapSingle emits one value per confirmed dialog. showReminderSettings caches the settings,
 * and both dialogs read that cache to preset their choices.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.TimePickerDialog
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jakewharton.rxbinding2.view.RxView
import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Weekday

import java.util.Calendar
import java.util.Date

class ReminderActivity : ViperAiPassiveActivity<ReminderContract.View>(), ReminderContract.View {
    override fun getLayoutId(): Int = R.layout.activity_reminder
    override fun createPresenter(): ViperPresenter<ReminderContract.View> = ReminderPresenter()
    /**
     * Lazy so findViewById runs after the layout is set; a dialog closed without confirming never
     * succeeds its Single, so nothing is emitted for that click.
     */
    override val timeOfDayUpdated: Observable<Date> by lazy {
        RxView.clicks(findViewById<LinearLayout>(R.id.time_item))
                .flatMapSingle {
                    Single.create( SingleOnSubscribe { emitter ->
                        timePickerDialog(emitter)
                    })
                }
    }

    override fun showTimeOfDayDialog() {
    }

    /**
     * Opens the picker at the cached hour and minute and, on confirm, sets just those two fields
     * on the same Calendar, so the date and seconds carry over from the cached value.
     */
    private fun timePickerDialog(emitter: SingleEmitter<Date>) {
        val calendar = Calendar.getInstance()
        calendar.time = currentSettings?.timeOfDay
        val minute = calendar.get(Calendar.MINUTE)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val timePicker = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            emitter.onSuccess(calendar.time)
        }, hour, minute, true) //Yes 24 hour time
        timePicker.show()
    }

    override val weekDaysUpdated: Observable<List<Weekday>> by lazy {
        RxView.clicks(findViewById<LinearLayout>(R.id.weekday_item))
                .flatMapSingle { Single.create( SingleOnSubscribe { emitter -> weekDayDialog(emitter) }) }
    }

    /**
     * Working copy seeded from the cached weekdays, the same source as the checked flags, so the
     * list and the checkboxes start in agreement.
     */
    private fun weekDayDialog(emitter: SingleEmitter<List<Weekday>>) {
        val selectedWeekdays = ArrayList<Weekday>()
        currentSettings?.let {
            selectedWeekdays.addAll(it.weekdays ?: emptyList())
        }
        // Labels and checked flags both follow Weekday.values() order, so the callback's index
        // which maps back to the matching weekday.
        AlertDialog.Builder(this)
                .setMultiChoiceItems(Weekday.values().map { getString(it.resourceId) }.toTypedArray(),
                        Weekday.values().map { currentSettings?.weekdays?.contains(it) ?: false }.toBooleanArray())
                { dialog, which, isChecked ->
                    val weekday = Weekday.values()[which]
                    if (isChecked) {
                        selectedWeekdays.add(weekday)
                    } else {
                        selectedWeekdays.remove(weekday)
                    }
                }
                .setPositiveButton(R.string.save) { dialog, which ->
                    emitter.onSuccess(selectedWeekdays)
                }
                .create()
                .show()
    }

    override fun showWeekdayDialog() {
    }

    /**
     * Emits a ButtonClick tagged with the row id on every click; the presenter reacts only to the
     * emission, not its value.
     */
    override val disableClicks: Observable<ButtonClick> by lazy {
        RxView.clicks(findViewById<LinearLayout>(R.id.disable_item))
                .map { ButtonClick(R.id.disable_item) }
    }

    /**
     * Null until showReminderSettings first runs; both dialogs read it for their initial values.
     */
    private var currentSettings: ReminderSettings? = null
    override fun showReminderSettings(reminderSettings: ReminderSettings) {
        currentSettings = reminderSettings
        findViewById<TextView>(R.id.time_description).setText(Dateformatter.timeOfDay(reminderSettings.timeOfDay))
        findViewById<TextView>(R.id.weekday_description).setText(reminderSettings.weekDaysAsString(this))
    }
}
