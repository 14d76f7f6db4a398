package it.quanolio.emplateshop.viper.main.reservation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import e.g.a.b.d.b
import f.a.i0.a
import f.a.l_2
import f.a.u
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.ConversationTabClicked
import it.quanolio.emplateshop.data.local.ReservationClick
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType

/**
 * Reservation contract class
 * <p>
 * This class defines a set of Interfaces for each layer
 * declaring each method.
 */

interface ReservationContract {

    /**
     * Contract for the interface between Presenter and View
     */
    interface View : b {

        // Let presenter know when a Conversations tab has been clicked.
        fun getConversationTabClicks(): a<ConversationTabClicked>

        // Get the Rx observable for the click in each block.
        fun getReservationClick(): l_2<ReservationClick>

        // Obtain the arguments passed from Activity that hosts this fragment.
        fun getArgs(): Bundle

        // Obtain to know currently selected tab.
        fun getSelectedTabPosition(): Int

        // Obtain the Rx observable for when the pull to refresh layout has been pulled in the Fragment.
        fun getSwipeRefreshLayoutAction(): a<ConversationTabClicked>

        // Gets the UI events observable
        fun getUiEvents(): l_2<UiEvent>

        fun getOnConversationUpdated(): a<ConversationTabClicked>

        //Let the Fragment know to display the obtained list of reservations
        fun displayList(list: List<Reservation>, type: ReservationTabType)

        // Show loading until the list of reservations arrives
        fun showLoading()

        fun clearSelectedViewList(type: ReservationTabType)

        // Show an error when loading the list fails.
        fun showLoadingError(throwable: Throwable)

        fun networkDone()

        override fun getContext(): Context

    }

    /**
     * Contract for the interface between Presenter and Interactor
     */
    interface Interactor : e.g.a.b.a.b {
        override fun attach()

        override fun detach(retainInstance: Boolean)

        fun startScreenTracking()

        fun stopScreenTracking(screenName: ScreenName)

        fun fetchReservations(type: String): u<List<Reservation>>

    }

    /**
     * Interface defining routing methods between Presenter and Router
     */

    interface Routing : e.g.a.b.c.b<Activity> {

        override fun attach(view: e.g.a.b.d.a)

        override fun detach(retainInstance: Boolean)

        // Get the context the router is related to
        fun getRelatedContext(): Context?

        // Verify if the related context is attached to current activity.
        fun isContextAttached(): Boolean

        fun goToConversationsDetailsActivity(reservation: Reservation, fragment: Fragment)

    }
}
