/*
 * Drives the reservations screen: on attach it loads the selected tab, then reloads a tab whenever
 * the view reports a tab click, a swipe refresh or an updated conversation, and passes reservation
 * clicks to the routing. Each load asks the interactor for reservations of the tab's type on the
 * IO scheduler, clears that tab's list and shows loading on subscribe, and delivers the list or an
 * error on the main thread. Screen start and stop events from the view's UI event stream are
 * forwarded to the interactor's tracking calls. Each subscription made here is registered through
 * addSubscription.
 */
package it.quanolio.emplateshop.viper.main.reservation

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType

import timber.log.Timber

open class ReservationPresenter : BaseViperPresenter<ReservationContract.View,
        ReservationContract.Interactor,
        ReservationContract.Routing>(), ViperPresenter<ReservationContract.View> {

    override fun attachView(view: ReservationContract.View?) {
        super.attachView(view)
        view?.showLoading()
        // Loads the tab that is already selected, because the streams below only fire on later
        // user actions or updates.
        view?.let { selectedTabChanged(it.getSelectedTabPosition()) }

        // This stream, the swipe refresh and the conversation update stream each carry a tab whose
        // type goes through selectedTabChanged, so all three reload a tab in the same way.
        addSubscription(view?.conversationTabClicks?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { selectedTabChanged(it.type) })

        addSubscription(view?.swipeRefreshLayoutAction?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { selectedTabChanged(it.type) })

        addSubscription(view?.reservationClick?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { routing.goToConversationsDetailsActivity(it.reservation, it.fragment) })

        addSubscription(view?.onConversationUpdated?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { selectedTabChanged(it.type) })
        // Both tracking helpers return null when the view or its event stream is null, and that
        // null is what addSubscription receives.
        addSubscription(createStartScreenTrackingEvent(view?.uiEvents))
        addSubscription(createStopScreenTrackingEvent(view?.uiEvents))
    }

    override fun createInteractor(): ReservationContract.Interactor {
        return ReservationInteractor()
    }

    override fun createRouting(): ReservationContract.Routing {
        return ReservationRouting()
    }

    fun fetchReservations(view: ReservationContract.View?, type: ReservationTabType) {
        addSubscription(interactor
                .fetchReservations(type.type)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Runs on each subscription, including each of the up to three resubscriptions
                    // that retry(3) makes after an error, so every attempt clears the list and
                    // shows loading again; the error handler runs only after the fourth failure.
                    view?.clearSelectedViewList(type)
                    view?.showLoading()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribeWithNetworkErrorHandling({
                    // Only a non-empty list on the OPEN tab sets the flag; nothing here
                    // clears it, so it stays true.
                    if (!it.isNullOrEmpty() && type.value == ReservationTabType.OPEN.value) {

                        // We keep track to know if the user has, at some point, any open conversations
                        QuanolioShopApp.sharedPrefs.edit()
                                .putBoolean(PrefKeys.HAS_HAD_OPEN_CONVERSATIONS_KEY.name,
                                        true)
                                .apply()
                    }
                    // The list is shown whether or not it is empty.
                    view?.displayList(it, type)
                }, {
                    view?.showLoadingError(it)
                }))
    }

    private fun selectedTabChanged(tabPosition: Int) {
        // A position that matches none of the three tab values falls through, and nothing is
        // fetched.
        when (tabPosition) {
            ReservationTabType.OPEN.value -> fetchReservations(view, ReservationTabType.OPEN)
            ReservationTabType.WAITING.value -> fetchReservations(view, ReservationTabType.WAITING)
            ReservationTabType.RESOLVED.value -> fetchReservations(view, ReservationTabType.RESOLVED)
        }
    }

    private fun createStartScreenTrackingEvent(uiEvents: Observable<UiEvent>?): Disposable? {
        return uiEvents
                ?.ofType(EventLogEvents.StartScreenTrackEvent::class.java)
                ?.subscribe({
                    interactor.startScreenTracking()
                }, {
                    Timber.e(it, "an error occurred while starting screen tracking")
                })
    }

    private fun createStopScreenTrackingEvent(uiEvents: Observable<UiEvent>?): Disposable? {
        return uiEvents
                ?.ofType(EventLogEvents.StopScreenTrackEvent::class.java)
                ?.map { it.screenName }
                ?.subscribeOn(Schedulers.io())
                ?.subscribe({
                    interactor.stopScreenTracking(it)
                }, {
                    Timber.e(it, "an error occurred while stopping screen tracking")
                })
    }
}
