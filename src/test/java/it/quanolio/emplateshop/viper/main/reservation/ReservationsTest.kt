/*
 * Checks the reservations tab of MainActivity: the open tab's rows and the notification badge,
 * opening a conversation and reloading on a changed result, the deadline text and colour in the
 * waiting tab, empty-tab placeholders after a pull to refresh, and that a recycled waiting row
 * clears the picture, deadline and image size left by its previous item. Every test signs in as
 * shop 0 first. Conversation states are changed on the server through reply, which posts a message
 * carrying an action. The screen shows such a change only after the list is loaded again, either
 * by a RESULT_OK result or by a pull.
 */
package it.quanolio.emplateshop.viper.main.reservation

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.MessagePostRequestBody
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.Urls
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.reservation.details.ReservationDetailsActivity
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationRecyclerViewAdapter
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationState
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReservationsTest {
    @get:Rule val stub = StubServerRule()

    @Before
    fun setUp() {
        signIn(shopIndex = 0) // Forno Nord, click & collect on
    }

    private fun reply(id: Int, action: String) =
        Api.quanolioApi.messagePost(MessagePostRequestBody(conversation_id = id, content = "x", action = action)).blockingGet()

    /** Starts the app, opens the reservations tab of the bottom navigation and returns it. */
    private fun openReservationsTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment's view is created only after the bottom-navigation click is handled, hence
        // the wait before requireView.
        main.findViewById<View>(R.id.tab_reservation).performClick()
        waitFor { main.supportFragmentManager.fragments.any { it is ReservationFragment && it.view != null } }
        return main to main.supportFragmentManager.fragments.first { it is ReservationFragment }.requireView()
    }

    /** Texts of [id] in every row of every pager page that is laid out. */
    private fun texts(root: View, id: Int): List<String> =
        rows(root).mapNotNull { it.findViewById<TextView>(id)?.takeIf { v -> v.visibility == View.VISIBLE }?.text?.toString() }

    private fun rows(root: View): List<View> {
        val pager = root.findViewById<ViewPager>(R.id.reservation_viewpager)
        // Each pager page holds a reservation_list; only pages and rows that are attached are
        // included.
        return (0 until pager.childCount).flatMap { p ->
            val list = pager.getChildAt(p).findViewById<RecyclerView>(R.id.reservation_list)
            (0 until list.childCount).map { list.getChildAt(it) }
        }
    }

    /** Pulls to refresh the page whose list holds [count] rows. */
    private fun pull(root: View, count: Int) {
        val pager = root.findViewById<ViewPager>(R.id.reservation_viewpager)
        // Pages are told apart only by their adapter's item count, so count must match one
        // attached page, else first throws; if several match, the first wins.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as SwipeRefreshLayout }
            .first { it.findViewById<RecyclerView>(R.id.reservation_list).adapter!!.itemCount == count }
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling its
        // onRefresh directly triggers the reload without simulating a drag.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(page) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun openTabListsConversationsFeedsTheBadgeAndARowOpensTheConversation() {
        val (main, root) = openReservationsTab()
        // The open tab starts with three conversations.
        waitFor { texts(root, R.id.conversation_status_tv).size == 3 }
        assertEquals(setOf("Anna is waiting for your answer", "Marco is waiting for your answer", "Giulia is waiting for your answer"),
            texts(root, R.id.conversation_status_tv).toSet())
        // No row in the open tab shows a deadline.
        assertTrue(texts(root, R.id.conversation_hours_status_tv).isEmpty())
        // The bottom-navigation badge counts the three open conversations.
        waitFor { main.findViewById<TextView>(R.id.notificationsBadgeTextView)?.text == "3" }

        rows(root).first { it.findViewById<TextView>(R.id.conversation_status_tv).text.startsWith("Anna") }
            .findViewById<View>(R.id.conversation_list_item_layout).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ReservationDetailsActivity::class.java.name, next.component!!.className)
        // -1 is the default, so a missing extra fails the comparison with conversation 1.
        assertEquals(1, next.getIntExtra(IntentKeys.CONVERSATION_ID.name, -1))
        assertEquals("Anna Rossi", next.getStringExtra(IntentKeys.CONVERSATION_GUEST_NAME.name))

        // the conversation comes back changed (RESULT_OK): the list is loaded again
        reply(1, "ITEM_NOT_AVAILABLE")
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, Intent())
        waitFor { texts(root, R.id.conversation_status_tv).size == 2 }
    }

    @Test
    fun waitingTabColoursDeadlinesAndEmptyTabsShowTheirPlaceholderAfterAPullToRefresh() {
        val (main, root) = openReservationsTab()
        waitFor { texts(root, R.id.conversation_status_tv).size == 3 }
        root.findViewById<TabLayout>(R.id.reservation_tab_layout).getTabAt(1)!!.select()
        waitFor { texts(root, R.id.conversation_status_tv).contains("Ready for pickup by Sara") }
        val deadline = rows(root).first { it.findViewById<TextView>(R.id.conversation_status_tv).text == "Ready for pickup by Sara" }
            .findViewById<TextView>(R.id.conversation_hours_status_tv)
        assertEquals("4 hours left", deadline.text.toString()) // seeded 5 h ahead: red under 6 h
        // The colour is compared as the resolved colour int of text_red.
        assertEquals(ContextCompat.getColor(main, R.color.text_red), deadline.currentTextColor)

        // every open conversation is answered elsewhere; pulling the open tab shows its "done" placeholder
        reply(1, "ITEM_NOT_AVAILABLE"); reply(2, "ITEM_NOT_AVAILABLE"); reply(3, "SHOP_DECLINE")
        root.findViewById<TabLayout>(R.id.reservation_tab_layout).getTabAt(0)!!.select()
        // 3 picks the open page, whose adapter still holds its three rows from before the pull.
        pull(root, 3)
        waitFor { texts(root, R.id.empty_text).any { it.startsWith("Well done") } }
        // The badge view is removed entirely rather than showing zero.
        waitFor { main.findViewById<TextView>(R.id.notificationsBadgeTextView) == null }

        // an empty resolved list is never the case here; the waiting tab empties once both are closed
        reply(4, "SHOP_DECLINE"); reply(5, "SHOP_DECLINE")
        root.findViewById<TabLayout>(R.id.reservation_tab_layout).getTabAt(1)!!.select()
        // 2 picks the waiting page, whose adapter still holds its two rows.
        pull(root, 2)
        waitFor { texts(root, R.id.empty_text).any { it.startsWith("No reservations are waiting") } }
        assertTrue(texts(root, R.id.empty_text).any { it.endsWith("Check the Open tab for new reservations.") })
    }

    @Test
    fun aRecycledWaitingRowKeepsNoPictureDeadlineOrSizeOfItsLastItem() {
        // The deadline is just under five hours away when bound, which the row shows as "4 hours
        // left"; the thumbnail points to a missing file, so its load fails.
        val ready = Reservation(5, "Sara", null, null, Media(1, "image", Urls("file:///missing.jpg"), 10, 10),
            ReservationState.READY_FOR_PICKUP.state, Date(System.currentTimeMillis() + 5 * 3_600_000))
        // The copy drops the thumbnail and moves the state to waiting for guest, so any picture,
        // deadline or size still on the row can only come from the first bind.
        val waiting = ready.copy(id = 4, thumbnail = null, state = ReservationState.WAITING_FOR_GUEST.state)
        val adapter = ReservationRecyclerViewAdapter(listOf(ready, waiting), ReservationTabType.WAITING, false)
        // The parent is wrapped in AppTheme so inflation can resolve the theme's attributes; no
        // RecyclerView is involved.
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0)
        val row = holder.itemView
        // measure(0, 0) passes UNSPECIFIED in both directions, so the row takes its natural size
        // before layout sets the bounds.
        val layOut = { row.measure(0, 0); row.layout(0, 0, row.measuredWidth, row.measuredHeight) }
        layOut()
        val image = row.findViewById<ImageView>(R.id.conversation_post_image)
        // The image's width before any bind is the size the recycled row must return to.
        val size = image.width
        adapter.onBindViewHolder(holder, 0)
        assertEquals("4 hours left", row.findViewById<TextView>(R.id.conversation_hours_status_tv).text.toString())
        // the picture fails (after Picasso's delays): its icon at half size
        waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); image.layoutParams.width == size / 2 }

        // Binding position 1 to the same holder imitates a recycled row.
        adapter.onBindViewHolder(holder, 1)
        layOut()
        assertEquals("", row.findViewById<TextView>(R.id.conversation_hours_status_tv).text.toString())
        assertNull(image.drawable)
        // After the next layout the image must be back to its full width.
        assertEquals(size, image.width)
    }
}
