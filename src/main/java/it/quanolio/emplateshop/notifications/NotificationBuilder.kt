/*
 * Builds Android notifications for two cases, general reminders and conversation messages, and
 * both go through builder() for the shared icon, big-text style and auto-cancel setup. Remote push
 * payloads enter through fromRemote or fromRemoteConversation, which fill in a fallback title and
 * body and then delegate to withBigText or withBigTextForConversation. Those two decide where a
 * tap leads: the reminder path opens MainActivity with its parent stack, and the conversation path
 * opens ReservationDetailsActivity with the conversation id as an extra. Each notification is
 * posted to one of the two channel ids defined here.
 */
package it.quanolio.emplateshop.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.messaging.RemoteMessage

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.PushNotificationKeys
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.reservation.details.ReservationDetailsActivity

import java.util.Random

/**
 * The big-text style repeats message so that long text expands instead of being cut to one line; a
 * null resultPendingIntent leaves a notification that opens nothing when tapped.
 */
fun builder(context: Context,
            channelId: String,
            title: String,
            message: String,
            resultPendingIntent: PendingIntent?,
): NotificationCompat.Builder {

    return NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.mipmap.ic_silhouette)
      .setContentTitle(title)
      .setContentText(message)
      .setContentIntent(resultPendingIntent)
      .setAutoCancel(true)// dismiss notification when user taps on it
      .setStyle(
        NotificationCompat.BigTextStyle()
          .bigText(message)
      )
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
}

/**
 * A missing title falls back to the app name, and a missing body falls back to an empty string.
 */
fun fromRemote(context: Context, remoteNotification: RemoteMessage.Notification): Notification {
    return withBigText(
      context,
      remoteNotification.title ?: context.getString(R.string.app_name),
      remoteNotification.body ?: "")
}

/**
 * The title is always the app name; a null message becomes an empty string, and a null
 * conversationId is passed on unchanged into the extras.
 */
fun fromRemoteConversation(context: Context,
                           message: String?,
                           conversationId: String?,
                           fromForeground: Boolean): Notification {
    return withBigTextForConversation(
            context,
            context.getString(R.string.app_name),
            message?: "",
            conversationId,
            fromForeground)
}

fun withBigText(context: Context,
                title: String,
                message: String,
): Notification {

    // tapping on the notification
    val resultIntent = Intent(context, MainActivity::class.java)

    // stack of activities
    val stackBuilder = TaskStackBuilder.create(context)
    // add the intent to the stack
    stackBuilder.addNextIntentWithParentStack(resultIntent)

    val pendingIntent = stackBuilder.getPendingIntent(
      0, // Request code
      0 // Flags
    )

    // Reminder-style notifications go to the reminder channel, the same one NotificationPublisher
    // uses.
    return builder(context, REMINDER_CHANNEL_ID, title, message, resultPendingIntent = pendingIntent).build()
}

const val CONVERSATION_CHANNEL_ID = "conversation_01"

fun withBigTextForConversation(context: Context,
                               title: String,
                               message: String,
                               conversationId: String?,
                               fromForeground: Boolean): Notification {

    // Tapping opens the reservation details screen with the conversation id stored under the
    // EXTRA_PUSHED_CONVERSATION_ID key.
    val intent = Intent(context, ReservationDetailsActivity::class.java)
    val bundle = Bundle()
    bundle.putString(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value, conversationId)

    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtras(bundle)

    // In the background case the intent gets a synthesized back stack, so Back returns to parent
    // screens instead of leaving the app; a random request code gives each notification its own
    // PendingIntent, so earlier notifications keep their own conversation id.
    val pendingIntent = if (!fromForeground) {
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.getPendingIntent(
          Random().nextInt(),
          PendingIntent.FLAG_UPDATE_CURRENT
        )
    } else {
        // In the foreground case the details screen is started directly; with request code 0 and
        // FLAG_UPDATE_CURRENT, each new notification overwrites the extras of any earlier
        // PendingIntent built this way.
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    val notification = builder(context, CONVERSATION_CHANNEL_ID, title, message, pendingIntent).build()

    // Sets auto-cancel on the built Notification as well, alongside setAutoCancel in builder().
    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

    return notification
}

const val REMINDER_CHANNEL_ID = "main_channel_01"
