/*
 * Supplies reservation data and screen-time logging to the reservation screen. fetchReservations
 * hands the requested type to the API client. startScreenTracking starts the time tracker, and
 * stopScreenTracking stops it and logs the result under the given screen name, so a start should
 * come before each stop.
 */
package it.quanolio.emplateshop.viper.main.reservation

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.event.ScreenName

import org.koin.core.component.KoinComponent

class ReservationInteractor : BaseRxInteractor(), ReservationContract.Interactor, KoinComponent {
    /**
     * Both are resolved from Koin on first use rather than at construction, so Koin must provide
     * them by the first tracking call.
     */
    private val eventLogManager: EventLogManager by lazy { getKoin().get<EventLogManager>() }
    private val timeTracker: ITimeTracker by lazy { getKoin().get<ITimeTracker>() }
    /**
     * This is a var so that setQuanolioShopApiForTest can replace the shared default.
     */
    private var quanolioShopApi = Api.quanolioShopApi

    /**
     * Returns the API's Single as is; threading and error handling are left to the subscriber.
     */
    override fun fetchReservations(type: String): Single<List<Reservation>> {
        return quanolioShopApi.getConversations(type)
    }

    fun setQuanolioShopApiForTest(quanolioShopApi: QuanolioShopApi) {
        this.quanolioShopApi = quanolioShopApi
    }

    override fun startScreenTracking() {
        timeTracker.startTrackingTime()
    }

    override fun stopScreenTracking(screenName: ScreenName) {
        // The value returned by stopTrackingTime is passed straight to the log call together with
        // the screen name.
        eventLogManager.logScreenEvent(screenName, timeTracker.stopTrackingTime())
    }
}
