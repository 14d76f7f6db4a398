/*
 * Drives a three-page pager of reservation lists, with one RecyclerView adapter per tab, all
 * created once with the pager adapter. Callers push reservations to a tab or clear it by
 * ReservationTabType, which selects the list adapter through its value index, and each change then
 * calls notifyDataSetChanged. instantiateItem inflates a page, binds the list adapter for that
 * position, and turns a swipe-to-refresh gesture into a ConversationTabClicked event carrying the
 * page position. reservationClick is handed to every list adapter.
 */
package it.quanolio.emplateshop.viper.main.reservation.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.local.ConversationTabClicked
import it.quanolio.emplateshop.data.local.ReservationClick

class ReservationsPagerAdapter(
    private val fragment: Fragment,
    private val reservationClick : PublishSubject<ReservationClick>,
    private val swipeRefreshLayoutAction: PublishSubject<ConversationTabClicked>
): PagerAdapter() {

    /**
     * Order must match ReservationTabType.value (OPEN 0, WAITING 1, RESOLVED 2), because both
     * pager positions and tab values index this list.
     */
    private val recyclerViewAdapters = listOf(
        ReservationRecyclerViewAdapter(emptyList(), ReservationTabType.OPEN, false, reservationClick, fragment),
        ReservationRecyclerViewAdapter(emptyList(), ReservationTabType.WAITING, false, reservationClick, fragment),
        ReservationRecyclerViewAdapter(emptyList(), ReservationTabType.RESOLVED, false, reservationClick, fragment)
    )

    fun clearAllRecyclerViews(){
        for (adapter: ReservationRecyclerViewAdapter in recyclerViewAdapters){
            adapter.removeItems()
        }
        notifyDataSetChanged()
    }

    fun clearRecyclerView(type: ReservationTabType) {
        when(type){
            ReservationTabType.OPEN -> recyclerViewAdapters[ReservationTabType.OPEN.value].removeItems()
            ReservationTabType.WAITING -> recyclerViewAdapters[ReservationTabType.WAITING.value].removeItems()
            ReservationTabType.RESOLVED -> recyclerViewAdapters[ReservationTabType.RESOLVED.value].removeItems()
        }
        notifyDataSetChanged()
    }
    /**
     * instantiateItem returns the inflated page root, so that same object is the view to remove.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    fun displayReservations(reservations: List<Reservation>, type: ReservationTabType){
        when(type){
            ReservationTabType.OPEN -> recyclerViewAdapters[ReservationTabType.OPEN.value].setItems(reservations)
            ReservationTabType.WAITING -> recyclerViewAdapters[ReservationTabType.WAITING.value].setItems(reservations)
            ReservationTabType.RESOLVED -> recyclerViewAdapters[ReservationTabType.RESOLVED.value].setItems(reservations)
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return recyclerViewAdapters.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater.from(fragment.context).inflate(R.layout.fragment_reservation_list, container, false)

        // If the layout has no RecyclerView under that id, the page is still added, but it has no
        // list and no refresh hook.
        if (layout.findViewById<View>(R.id.reservation_list) is RecyclerView) {
            with(layout.findViewById<View>(R.id.reservation_list) as RecyclerView) {
                layoutManager = LinearLayoutManager(layout.context)
                adapter = recyclerViewAdapters[position]

                //Swipe To Refresh Layout
                val swipeRefreshLayout: SwipeRefreshLayout = layout.findViewById(R.id.simpleSwipeRefreshLayout)
                swipeRefreshLayout.setOnRefreshListener {
                    // The spinner stops at once; any reload is left to observers of the subject,
                    // which receive the page position, for example 2 for RESOLVED.
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayoutAction.onNext(
                        ConversationTabClicked(position))
                }
            }
        }

        container.addView(layout)

        return layout
    }

    /**
     * Reads the flag of the adapter at type.value, whether or not that page is currently
     * instantiated.
     */
    fun isReservationsListNullOrEmpty(type: ReservationTabType): Boolean{
        return recyclerViewAdapters[type.value].isReservationListEmpty
    }
}
