/*
 * Shows the weekly reminder notification when an alarm broadcast arrives. The alarm intent carries
 * an int id under NOTIFICATION_ID, and onReceive uses it both as the tap PendingIntent's request
 * code and as the notification id. Each id therefore keeps at most one visible reminder and one
 * tap target. The companion notify posts any prepared Notification through the system
 * NotificationManager.
 */
package it.quanolio.emplateshop.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.main.MainActivity

const val NOTIFICATION_ID = "notification-id"

/**
 * [BroadcastReceiver] in charge of displaying notifications as an [AlarmManager] receiver.
 *
 * Use within the [ReminderPlanner]
 */
class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives id 0.
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        val targetIntent = Intent(context, MainActivity::class.java)
        // Tapping clears any existing app task and starts MainActivity fresh at its root.
        targetIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_ONE_SHOT lets this tap intent fire only once.
        val resultPendingIntent = PendingIntent.getActivity(
                context,
                id,
                targetIntent,
                PendingIntent.FLAG_ONE_SHOT
        )

        val title = context.getString(R.string.reminder_title)
        val message = context.getString(R.string.reminder_message)

        val builder = builder(
          context, REMINDER_CHANNEL_ID,
          title, message,
          resultPendingIntent
        )

        val notification = builder.build()
        notify(id, notification, context)
    }

    companion object {
        fun notify(
                id: Int,
                notification: Notification,
                context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(id, notification)
        }
    }
}
