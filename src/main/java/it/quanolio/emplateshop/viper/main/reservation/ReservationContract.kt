package it.quanolio.emplateshop.viper.main.reservation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ContextHolder
import com.mateuszkoslacz.moviper.iface.view.ViperView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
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
    interface View : ViperView {

        // Let presenter know when a Conversations tab has been clicked.
        val conversationTabClicks: PublishSubject<ConversationTabClicked>

        // Get the Rx observable for the click in each block.
        val reservationClick: Observable<ReservationClick>

        // Obtain the arguments passed from Activity that hosts this fragment.
        override fun getArgs(): Bundle?

        // Obtain to know currently selected tab.
        fun getSelectedTabPosition(): Int

        // Obtain the Rx observable for when the pull to refresh layout has been pulled in the Fragment.
        val swipeRefreshLayoutAction: PublishSubject<ConversationTabClicked>

        // Gets the UI events observable
        val uiEvents: Observable<UiEvent>

        val onConversationUpdated: PublishSubject<ConversationTabClicked>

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
    interface Interactor : ViperRxInteractor {
        override fun attach()

        override fun detach(retainInstance: Boolean)

        fun startScreenTracking()

        fun stopScreenTracking(screenName: ScreenName)

        fun fetchReservations(type: String): Single<List<Reservation>>

    }

    /**
     * Interface defining routing methods between Presenter and Router
     */

    interface Routing : ViperRxRouting<Activity> {

        override fun attach(view: ContextHolder)

        override fun detach(retainInstance: Boolean)

        // Get the context the router is related to
        override fun getRelatedContext(): Activity?

        // Verify if the related context is attached to current activity.
        override fun isContextAttached(): Boolean

        fun goToConversationsDetailsActivity(reservation: Reservation, fragment: Fragment)

    }
}
