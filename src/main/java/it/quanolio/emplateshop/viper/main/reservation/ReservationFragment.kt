/*
 * Hosts the three reservation tabs in a view pager and acts as the passive view for the presenter
 * from createPresenter. User actions and pushes leave through PublishSubjects declared by the view
 * contract, and lists, loading state and errors come back through the contract methods. Everything
 * reads views through requireView(), so setupPagerAndTabs runs from onViewCreated, once the layout
 * exists. A local broadcast receiver is live only between onResume and onPause. While live, it
 * turns conversation-update pushes into onConversationUpdated emissions for the selected tab. The
 * size of the open-tab list is forwarded to the badge listener.
 */
package it.quanolio.emplateshop.viper.main.reservation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.tabs.TabLayout

import com.mateuszkoslacz.moviper.base.view.fragment.autoinject.passive.ViperAiPassiveFragment

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.PushNotificationKeys
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.local.ConversationTabClicked
import it.quanolio.emplateshop.data.local.ReservationClick
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.UpdateReservationBadgeListener
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationsPagerAdapter

import kotlinx.android.synthetic.main.fragment_reservation.view.*

import org.jetbrains.anko.alert

class ReservationFragment : ViperAiPassiveFragment<ReservationContract.View>(), ReservationContract.View {

    /**
     * PublishSubjects deliver only to observers that are subscribed at emission time, so events
     * emitted before anything subscribes are lost.
     */
    override val uiEvents = PublishSubject.create<UiEvent>()
    override val reservationClick = PublishSubject.create<ReservationClick>()
    override val conversationTabClicks = PublishSubject.create<ConversationTabClicked>()
    override val onConversationUpdated = PublishSubject.create<ConversationTabClicked>()
    override val swipeRefreshLayoutAction = PublishSubject.create<ConversationTabClicked>()

    /**
     * Assigned from outside; while it is null, badge updates are silently skipped.
     */
    var updateReservationBadgeListener: UpdateReservationBadgeListener? = null

    /**
     * Null until setupPagerAndTabs runs, so every ?. call before that is a no-op.
     */
    private var pagerAdapter: ReservationsPagerAdapter? = null

    override fun clearSelectedViewList(type: ReservationTabType) {
        pagerAdapter?.clearRecyclerView(type)
    }

    override fun createPresenter() = ReservationPresenter()

    /**
     * Hides the spinner, hands the list to the adapter page for that type, then updates the badge
     * if the type is OPEN; for example, three open reservations set the badge to 3.
     */
    override fun displayList(reservations: List<Reservation>, type: ReservationTabType) {
        networkDone()
        pagerAdapter?.displayReservations(reservations, type)
        hasOpenedReservation(reservations.size, type.value)
    }

    override fun getSelectedTabPosition(): Int {
        return requireView().reservation_viewpager.currentItem
    }

    private fun getCurrentTabForPosition(currentPosition: Int): ReservationTabType {
        return when (currentPosition) {
            0 -> ReservationTabType.OPEN
            1 -> ReservationTabType.WAITING
            2 -> ReservationTabType.RESOLVED
            else -> error("Tab position not supported. Did you forget to update tracking")
        }
    }

    private fun getScreenNameForPosition(currentPosition: Int): ScreenName {
        return when (currentPosition) {
            0 -> ScreenName.OVERVIEW_ACTIVE
            1 -> ScreenName.OVERVIEW_UPCOMING
            2 -> ScreenName.OVERVIEW_EXPIRED
            else -> error("Not all tab values ar implemented. Please implement them")
        }
    }

    /**
     * Callers pass either a type's value or a raw tab position, and both are compared against
     * OPEN.value, so only the open tab ever changes the badge.
     */
    private fun hasOpenedReservation(numberOfOpenedReservation: Int, type: Int) {
        if (type == ReservationTabType.OPEN.value) {
            updateReservationBadgeListener?.setNotificationBadge(numberOfOpenedReservation)
        }
    }

    /**
     * Returns null while the adapter is unset and false for a position that matches no type; the
     * caller tests == true, so both count as not empty.
     */
    fun isSelectedTabEmpty(tabPosition: Int): Boolean? {
        return when {
            tabPosition == ReservationTabType.OPEN.value -> pagerAdapter?.isReservationsListNullOrEmpty(ReservationTabType.OPEN)
            tabPosition == ReservationTabType.WAITING.value -> pagerAdapter?.isReservationsListNullOrEmpty(ReservationTabType.WAITING)
            tabPosition == ReservationTabType.RESOLVED.value -> pagerAdapter?.isReservationsListNullOrEmpty(ReservationTabType.RESOLVED)
            else -> false
        }
    }

    override fun networkDone() {
        requireView().reservation_progressbar.gone()
    }

    /**
     * On request code 1 with RESULT_OK, every tab's list is cleared first, then the selected tab
     * position is emitted so that tab is requested again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            pagerAdapter?.clearAllRecyclerViews()
            conversationTabClicks.onNext(ConversationTabClicked(requireView().reservation_tab_layout.selectedTabPosition))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_reservation, container, false)

    /**
     * Always reports CONVERSATIONS as the stopped screen, whichever tab is showing.
     */
    override fun onDestroyView() {
        uiEvents.onNext(EventLogEvents.StopScreenTrackEvent(ScreenName.CONVERSATIONS))
        super.onDestroyView()
    }

    /**
     * Pairs with the registration in onResume, so the receiver only fires while the fragment is
     * resumed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(onMessage)
    }

    override fun onResume() {
        super.onResume()
        val pushNotificationFilter = IntentFilter(PushNotificationKeys.ACTION_CONVERSATION_MSG_UPDATED.value)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(onMessage, pushNotificationFilter)
    }

    /**
     * The cast requires an AppCompatActivity host and throws otherwise; tracking starts only after
     * the pager and tabs are built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(requireView().reservation_toolbar)

        setupPagerAndTabs()

        uiEvents.onNext(EventLogEvents.StartScreenTrackEvent)
    }

    override fun showLoading() {
        requireView().reservation_progressbar.visible()
    }

    /**
     * The alert is shown only while the fragment is attached to an activity, but the spinner is
     * hidden either way.
     */
    override fun showLoadingError(error: Throwable) {
        networkDone()
        activity?.let {
            it.alert(error.toUiFriendlyError(requireContext()).localizedMessage).show()
        }
    }

    /**
     * Registered only while resumed, when the view exists, so requireView() here has a view to
     * return.
     */
    private val onMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onConversationUpdated.onNext(
                    ConversationTabClicked(requireView().reservation_tab_layout.selectedTabPosition)
            )
        }
    }

    /**
     * The adapter gets the click and swipe-refresh subjects, so pages emit into them directly.
     */
    private fun setupPagerAndTabs() {
        pagerAdapter = ReservationsPagerAdapter(this, reservationClick, swipeRefreshLayoutAction)
        requireView().reservation_viewpager.adapter = pagerAdapter

        // Existing listeners are removed first so that running this again does not stack duplicate
        // handlers.
        requireView().reservation_viewpager.clearOnPageChangeListeners()
        requireView().reservation_tab_layout.clearOnTabSelectedListeners()

        // Swiping the pager moves the tab selection here, and the tab listener below moves the
        // pager when a tab is tapped, which links the two both ways.
        requireView().reservation_viewpager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(requireView().reservation_tab_layout))

        // Each tab gets a TextView custom view so styles can be swapped on selection; position 0
        // starts in the selected style. Tabs that already have a TextView only get their style
        // reset.
        for (position in 0 until requireView().reservation_tab_layout.tabCount) {
            val tab = requireView().reservation_tab_layout.getTabAt(position)

            if (tab != null && tab.customView == null) {
                val textView = TextView(requireContext())
                tab.customView = textView
                textView.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                textView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                textView.text = tab.text
                textView.setTextAppearance(requireContext(), if (position == 0) R.style.TabsSelected else R.style.TabsNormal)
            } else tab?.let {
                if (tab.customView is TextView) {
                    (tab.customView as TextView).setTextAppearance(requireContext(), if (position == 0) R.style.TabsSelected else R.style.TabsNormal)
                }
            }
        }

        requireView().reservation_tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Moves the pager, then requests a load only when that tab's list is empty. Selecting
            // position 1 with an empty list emits ConversationTabClicked(1), and
            // hasOpenedReservation(0, 1) changes the badge only if 1 equals OPEN.value.
            override fun onTabSelected(tab: TabLayout.Tab) {
                requireView().reservation_viewpager.setCurrentItem(tab.position, true)

                if (isSelectedTabEmpty(tab.position) == true) {
                    conversationTabClicks.onNext(ConversationTabClicked(tab.position))
                    hasOpenedReservation(0, tab.position)
                }

                // A missing custom view yields null and is skipped, but a custom view of another
                // type would throw ClassCastException.
                val textView = tab.customView as TextView?
                textView?.setTextAppearance(requireContext(), R.style.TabsSelected)
            }

            // Reselecting a tab neither reloads nor restyles it.
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val textView = tab.customView as TextView?
                textView?.setTextAppearance(requireContext(), R.style.TabsNormal)
            }
        })
    }
}
