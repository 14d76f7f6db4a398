package it.quanolio.emplateshop.viper.main.reservation

import e.g.a.b.b.a

import f.a.a0.b
import f.a.l_2

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType

open class ReservationPresenter : BaseViperPresenter<ReservationContract.View,
        ReservationContract.Interactor,
        ReservationContract.Routing>(), a<ReservationContract.View> {

    override fun attachView(view: ReservationContract.View?) {
        super.attachView(view)
        // The loading state is shown before the first fetch so the tab never sits empty while data
        // loads.
        view?.showLoading()
        // Fetch the tab the view is on at attach time; later tab changes arrive through the click
        // stream below.
        view?.let { selectedTabChanged(it.selectedTabPosition) }

        // Tab clicks, swipe refreshes and conversation updates all reload the tab whose type they
        // carry.
        addSubscription(view?.conversationTabClicks?.observeOn(f.a.z.c.a.a())
                ?.subscribe { selectedTabChanged(it.type) })

        addSubscription(view?.swipeRefreshLayoutAction?.observeOn(f.a.z.c.a.a())
                ?.subscribe { selectedTabChanged(it.type) })

        addSubscription(view?.reservationClick?.observeOn(f.a.z.c.a.a())
                ?.subscribe { routing.goToConversationsDetailsActivity(it.reservation, it.fragment) })

        addSubscription(view?.onConversationUpdated?.observeOn(f.a.z.c.a.a())
                ?.subscribe { selectedTabChanged(it.type) })
        // Start and stop tracking share one uiEvents stream and are told apart only by event
        // class.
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
                .z(f.a.h0.a.c())
                .i {
                    // The tab's old items are cleared before the loading state, so stale rows are
                    // never shown beside the spinner.
                    view?.clearSelectedViewList(type)
                    view?.showLoading()
                }
                .u(f.a.z.c.a.a())
                .w(3)
                .subscribeWithNetworkErrorHandling({
                    // Only a non-empty list on the tab with value 0 sets the flag; nothing here
                    // clears it, so it stays true.
                    if (!it.isNullOrEmpty() && type.value == 0) {

                        // We keep track to know if the user has, at some point, any open conversations
                        QuanolioShopApp.sharedPrefs.edit()
                                .putBoolean(PrefKeys.HAS_HAD_OPEN_CONVERSATIONS_KEY.name,
                                        true)
                                .apply()
                    }
                    view?.displayList(it, type)
                }, {
                    view?.showLoadingError(it)
                }))
    }

    /**
     * A position matching none of the three tab values triggers no fetch.
     */
    private fun selectedTabChanged(tabPosition: Int) {
        when (tabPosition) {
            ReservationTabType.OPEN.value -> fetchReservations(view, ReservationTabType.OPEN)
            ReservationTabType.WAITING.value -> fetchReservations(view, ReservationTabType.WAITING)
            ReservationTabType.RESOLVED.value -> fetchReservations(view, ReservationTabType.RESOLVED)
        }
    }

    private fun createStartScreenTrackingEvent(uiEvents: l_2<UiEvent>?): b? {
        return uiEvents
                ?.ofType(EventLogEvents.StartScreenTrackEvent::class.java)
                ?.subscribeOn(f.a.h0.a.c())
                ?.subscribe({
                    interactor.startScreenTracking()
                }, {
                    l.a.a.d(it, "an error occurred while starting screen tracking")
                })
    }

    private fun createStopScreenTrackingEvent(uiEvents: l_2<UiEvent>?): b? {
        return uiEvents
                ?.ofType(EventLogEvents.StopScreenTrackEvent::class.java)
                ?.map { it.screenName }
                ?.subscribeOn(f.a.h0.a.c())
                ?.subscribe({
                    interactor.stopScreenTracking(it)
                }, {
                    l.a.a.d(it, "an error occurred while stopping screen tracking")
                })
    }
}
