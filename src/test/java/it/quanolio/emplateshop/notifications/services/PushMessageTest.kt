/*
 * Calls FBMessageService's onMessageReceived directly with hand-built RemoteMessage bundles and
 * checks what follows. A conversation push refreshes the open reservation list, the bottom badge
 * and an open ReservationDetailsActivity. It also posts a notification whose tap target depends on
 * whether the app process counts as foreground. A push with a notification part posts a separate
 * notification that opens MainActivity. push builds a fresh service for every message, so no
 * service state carries between pushes, and tearDown stops Koin and any server a test started.
 */
package it.quanolio.emplateshop.notifications.services

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.PushNotificationKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.MessagePostRequestBody
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.startServer
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.reservation.ReservationFragment
import it.quanolio.emplateshop.viper.main.reservation.details.ReservationDetailsActivity
import it.quanolio.emplateshop.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    /**
     * Nullable because only the conversation test starts a server, and tearDown stops it only when
     * set.
     */
    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() {
        stopKoin()
        server?.stop()
    }

    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle()
        data.forEach { bundle.putString(it.first, it.second) }
        // A new service is created, with onCreate run, for each push before the message is handed
        // to it.
        Robolectric.buildService(FBMessageService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * Lists the class names of every intent saved in the notification's PendingIntent, in order.
     * More than one entry means screens are stacked beneath the final one.
     */
    private fun opened(n: Notification): List<String> = shadowOf(n.contentIntent).savedIntents.map { it.component!!.className }

    @Test
    fun conversationPushReloadsListBadgeAndOpenConversationAndNotifiesIt() {
        server = startServer()
        signIn(shopIndex = 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_reservation).performClick()
        // Before the push the badge shows 3 open conversations and the open list holds 3 rows.
        waitFor { main.findViewById<TextView>(R.id.notificationsBadgeTextView)?.text == "3" }
        waitFor { main.supportFragmentManager.fragments.any { it is ReservationFragment && it.view != null } }
        val tabs = main.supportFragmentManager.fragments.first { it is ReservationFragment }.requireView()
        // Called lambda: it re-reads the first pager page's list adapter each time, so later waits
        // see the refreshed count.
        val openList = { tabs.findViewById<ViewGroup>(R.id.reservation_viewpager).getChildAt(0)
            .findViewById<RecyclerView>(R.id.reservation_list).adapter!!.itemCount }
        waitFor { openList() == 3 }
        // Opens conversation 1 directly, the same conversation the push will name.
        val details = Robolectric.buildActivity(ReservationDetailsActivity::class.java,
            Intent(app, ReservationDetailsActivity::class.java).putExtra("CONVERSATION_ID", 1)).setup().get()
        val bar = details.findViewById<LinearLayout>(R.id.ll_bottom_buttons)
        // The bar has three children before the decline and one afterwards, so counting children
        // shows whether the detail screen reloaded.
        waitFor { bar.childCount == 3 }

        // the shop declined on another device; the push tells every open screen
        Api.quanolioApi.messagePost(MessagePostRequestBody(conversation_id = 1, content = "Sorry", action = "ITEM_NOT_AVAILABLE")).blockingGet()
        // The decline is stored on the server before the push, so any screen reloading on the push
        // fetches conversation 1 as declined.
        push("conversation_id" to "1", "message" to "Anna: no problem")
        // The declined conversation leaves the open list, and the badge drops from 3 to 2.
        waitFor { openList() == 2 && main.findViewById<TextView>(R.id.notificationsBadgeTextView)?.text == "2" }
        waitFor { bar.childCount == 1 }
        assertEquals("You declined the reservation \uD83D\uDC4E", (bar.getChildAt(0) as TextView).text.toString())

        // Conversation notifications are read under id 1338, while the other test reads 1337 for a
        // plain push.
        val n = shadowOf(notifications).getNotification(1338)
        assertEquals("Anna: no problem", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(ReservationDetailsActivity::class.java.name), opened(n)) // in the foreground MainActivity is already beneath
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("1", tap.getStringExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value))
        // Building the detail screen from the very intent in the notification shows that the tap
        // opens conversation 1 with its title loaded.
        val fromTap = Robolectric.buildActivity(ReservationDetailsActivity::class.java, tap).setup().get()
        waitFor { fromTap.supportActionBar?.title == "Anna Rossi" }

        // from the background the conversation opens with MainActivity beneath it
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Reports the app's only process as IMPORTANCE_CACHED, so ActivityManager no longer shows
        // it in the foreground.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        push("conversation_id" to "3", "message" to "Giulia: on my way")
        // The same id is read again, so this notification took the earlier one's place. Its
        // PendingIntent now holds two activities, with MainActivity first.
        assertEquals(listOf(MainActivity::class.java.name, ReservationDetailsActivity::class.java.name),
            opened(shadowOf(notifications).getNotification(1338)))
    }

    @Test
    fun otherPushPostsItsNotificationThatOpensTheMainScreen() {
        // Asks the package manager which service in this package handles the messaging-event
        // action.
        val fcm = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FBMessageService::class.java.name, fcm.single().serviceInfo.name) // FCM delivers pushes to it

        push("message" to "news") // no notification part: nothing to show
        // size() counts every posted notification, so zero shows the data-only push posted
        // nothing.
        assertEquals(0, shadowOf(notifications).size())

        // The gcm.n.* keys give the RemoteMessage a notification part with this title and body.
        push("message" to "news", "gcm.n.e" to "1", "gcm.n.title" to "Weekend sale", "gcm.n.body" to "Tell your customers")
        val n = shadowOf(notifications).getNotification(1337)
        assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tell your customers", n.extras.getString(Notification.EXTRA_TEXT))
        // Only the final target is checked, whatever sits beneath it.
        assertEquals(MainActivity::class.java.name, opened(n).last())
        // No conversation_id was sent, so no conversation notification exists.
        assertNull(shadowOf(notifications).getNotification(1338))
    }
}
