/*
 * Tests the reminder screen and the ReminderPlanner receiver using Robolectric's alarm,
 * notification and package manager shadows. Choosing weekdays and a time stores them in Reminders,
 * enables the receiver and schedules one weekly wake-up alarm per weekday. Disabling clears all
 * three. Firing an alarm posts a notification that opens the main activity. After alarms are
 * dropped, only a boot broadcast plans them again.
 */
package it.quanolio.emplateshop.viper.main.settings.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.*
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.data.local.settings.Weekday.*
import it.quanolio.emplateshop.notifications.ReminderPlanner
import it.quanolio.emplateshop.viper.main.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    /**
     * Shadow of the alarm manager, read for the alarms the app has scheduled.
     */
    private val alarms = shadowOf(alarmManager)
    /**
     * The receiver whose enabled state follows whether any weekday is set.
     */
    private val receiver = ComponentName(app, ReminderPlanner::class.java)

    @After
    fun tearDown() = stopKoin()

    private fun ReminderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun receiverState() = app.packageManager.getComponentEnabledSetting(receiver)

    /**
     * Idling the main looper runs the work the click posted, such as showing a dialog, before the
     * test reads it.
     */
    private fun ReminderActivity.click(id: Int) = findViewById<View>(id).performClick().also { idleMainLooper() }

    /**
     * Positions index the rows of the weekday dialog; the first test relies on 0 being Monday and
     * 4 being Friday.
     */
    private fun ReminderActivity.pickWeekdays(vararg positions: Int) {
        click(R.id.weekday_item)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Each row is clicked through the list view as a tap would be, before the positive button
        // confirms the choice.
        positions.forEach { list.performItemClick(list.adapter.getView(it, null, list), it, it.toLong()) }
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idleMainLooper()
    }

    @Test
    fun reminderScreenStoresTimeAndWeekdaysSchedulesWeeklyAlarmsAndDisables() {
        val screen = Robolectric.buildActivity(ReminderActivity::class.java).setup().get()
        assertEquals("Disabled", screen.text(R.id.weekday_description))

        screen.pickWeekdays(0, 4)
        assertEquals("Monday, Friday", screen.text(R.id.weekday_description))
        assertEquals(listOf(MONDAY, FRIDAY), Reminders.getReminders().weekdays)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState())

        screen.click(R.id.time_item)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(18, 45)
        picker.getButton(BUTTON_POSITIVE).performClick()
        idleMainLooper()
        // Today at 18:45, used only to build the expected time text.
        val evening = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 45) }
        assertEquals(Dateformatter.timeOfDay(evening.time), screen.text(R.id.time_description))
        assertEquals(listOf(MONDAY, FRIDAY), Reminders.getReminders().weekdays)

        // weekly alarms, next Monday and Friday at 18:45
        val days = alarms.scheduledAlarms.map { alarm ->
            assertEquals(AlarmManager.RTC_WAKEUP to AlarmManager.INTERVAL_DAY * 7, alarm.type to alarm.interval)
            // Each alarm must repeat every seven days and lie in the future.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            // Times are compared as minutes since midnight, here 18 * 60 + 45 = 1125.
            assertEquals(18 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))
            // Each alarm maps to its weekday so that both days can be compared as one list.
            at.get(Calendar.DAY_OF_WEEK)
        }
        // Sorted because the alarms' order is not fixed; Calendar.MONDAY is 2 and Calendar.FRIDAY
        // is 6, so Monday comes first.
        assertEquals(listOf(Calendar.MONDAY, Calendar.FRIDAY), days.sorted())

        screen.click(R.id.disable_item)
        assertEquals("Disabled", screen.text(R.id.weekday_description))
        assertTrue(Reminders.getReminders().weekdays.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState())
    }

    @Test
    fun alarmPostsTheReminderThatOpensMainAndBootSchedulesAgain() {
        // One weekday gives exactly one alarm.
        Robolectric.buildActivity(ReminderActivity::class.java).setup().get().pickWeekdays(2)
        val alarm = alarms.scheduledAlarms.single()

        // Sending the alarm's PendingIntent delivers its broadcast as if the alarm had fired.
        alarm.operation!!.send()
        idleMainLooper()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Time for a new campaign", shadowOf(notification).contentTitle.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // a reboot drops the alarms; only the boot broadcast plans them again
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        // A package-replaced broadcast handed straight to the receiver schedules nothing.
        ReminderPlanner().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMainLooper()
        // The boot broadcast plans the same trigger time as before.
        assertEquals(alarm.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun aTimeStoredWeeksAgoIsPlannedWithinTheComingWeek() {
        val week = AlarmManager.INTERVAL_DAY * 7
        // The stored time lies three weeks back, yet the planner must pick a moment later than now
        // and at most one week ahead.
        Reminders.setReminders(ReminderSettings(Date(System.currentTimeMillis() - 3 * week), listOf(WEDNESDAY)))
        val at = alarms.scheduledAlarms.single().triggerAtTime
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + week)
    }
}
