/*
 * Receives Firebase data pushes and turns them into local notifications. onMessageReceived ignores
 * pushes whose data map is empty. A push that carries both the conversation id and message keys is
 * first broadcast in-app through LocalBroadcastManager. It is then posted as a conversation
 * notification, built with a flag from applicationInForeground. A push with only the message key
 * is posted from its notification payload instead. An Exception thrown while handling a push is
 * printed and does not leave onMessageReceived.
 */
package it.quanolio.emplateshop.notifications.services

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import it.quanolio.emplateshop.data.PushNotificationKeys
import it.quanolio.emplateshop.notifications.NotificationPublisher
import it.quanolio.emplateshop.notifications.fromRemote
import it.quanolio.emplateshop.notifications.fromRemoteConversation

class FBMessageService : FirebaseMessagingService() {

    private val TAG = "FBMessageService"

    /**
     * Only defers to the superclass; the new token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    /**
     * True only when the first entry of the running-process list has this app's package name,
     * compared ignoring case, and also has foreground importance.
     */
    private fun applicationInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        return runningAppProcesses[0].processName.equals(packageName, ignoreCase = true) &&
                runningAppProcesses[0].importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            try {
                val data = remoteMessage.data
                val isConversationPush = data.containsKey(PushNotificationKeys.CONVERSATION_ID.value) && data.containsKey(PushNotificationKeys.MESSAGE.value)

                if (isConversationPush) {
                    val conversationId = data[PushNotificationKeys.CONVERSATION_ID.value]
                    val intent = Intent()
                    intent.action = PushNotificationKeys.ACTION_CONVERSATION_MSG_UPDATED.value
                    intent.putExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value, conversationId)
                    // The broadcast goes out before the notification is built, so in-app listeners
                    // for that conversation are told even if building or posting the notification
                    // throws.
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                    val msgText = data[PushNotificationKeys.MESSAGE.value]

                    val message = fromRemoteConversation(this, msgText, conversationId, applicationInForeground())

                    // The fixed id 1338 keeps conversation notifications apart from the 1337 used
                    // for general pushes.
                    NotificationPublisher.notify(1338, message, this)
                } else if (data.containsKey(PushNotificationKeys.MESSAGE.value)) {
                    // When notification is null, nothing is posted for this push.
                    remoteMessage.notification?.let {
                        val generalMessage = fromRemote(this, it)
                        NotificationPublisher.notify(1337, generalMessage, this)
                    }


                }
                Log.i(TAG, remoteMessage.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
