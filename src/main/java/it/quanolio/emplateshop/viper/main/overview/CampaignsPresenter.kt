/*
 * Drives the campaigns overview. When a view attaches, the presenter subscribes to its Rx streams,
 * runs API work on the io scheduler and returns to the main thread before touching the view. Every
 * onStart emission refetches the campaigns, the current user and, when approval is shown, the
 * unapproved count. The fetched list is split into active, upcoming and expired tabs by
 * filterCampaigns and sorted per tab. Clicks become routing calls, and a deletion asks for
 * confirmation, deletes, then refetches. UI events start and stop per-tab screen timers and log
 * analytics.
 */
package it.quanolio.emplateshop.viper.main.overview

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.ofType
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.util.PlayStoreRating
import it.quanolio.emplateshop.util.retrySubscribe
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.LifecycleEvents
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.overview.events.CampaignEvents
import it.quanolio.emplateshop.viper.main.overview.lists.CampaignsSorter
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

import timber.log.Timber

/**
 * Splits campaigns into tab lists by state. Deleted campaigns never appear under ACTIVE or
 * UPCOMING and always appear under EXPIRED. For example, a deleted campaign that is still running
 * lands only in EXPIRED, as does an undeleted one that is neither active nor future.
 */
fun List<Campaign>.filterCampaigns(type: TabType): List<Campaign> = when (type) {
    TabType.ACTIVE -> this.filter { it.deletedAt == null && it.isActive() }
    TabType.UPCOMING -> this.filter { it.deletedAt == null && it.isFuture() }
    TabType.EXPIRED -> this.filter {
        it.deletedAt != null || !(it.isActive() || it.isFuture())
    }
}

open class CampaignsPresenter
    : BaseViperPresenter<CampaignsContract.View, CampaignsContract.Interactor, CampaignsContract.Routing>(),
    ViperPresenter<CampaignsContract.View>  {

    // Per-tab sort orders used by populateAdapterPages: active and upcoming sort by start date
    // ascending, expired by end date descending.
    private var activeTabSortingStrategy: CampaignsSorter.SortingStrategy =
        CampaignsSorter.SortingStrategy.ByStartDateAsc

    private var upcomingTabSortingStrategy: CampaignsSorter.SortingStrategy =
        CampaignsSorter.SortingStrategy.ByStartDateAsc

    private var expiredTabSortingStrategy: CampaignsSorter.SortingStrategy =
        CampaignsSorter.SortingStrategy.ByEndDateDesc

    override fun createRouting(): CampaignsContract.Routing {
        return CampaignsContract.Module.routing()
    }

    override fun createInteractor(): CampaignsContract.Interactor {
        return CampaignsContract.Module.interactor()
    }

    // Every subscription is built here and registered with addSubscription. Calls on view are
    // null-safe, so a null view simply registers nothing.
    override fun attachView(view: CampaignsContract.View?) {
        super.attachView(view)
        view?.showLoading()

        // The unapproved-campaign badge is fetched only for users allowed to approve; for everyone
        // else this subscription is never created.
        if (interactor.shouldShowApproval()) {
            view?.showApproval()

            // Only the size of the fetched list is used, as the badge count; errors are only
            // logged.
            addSubscription(
                view?.onStart
                    //What to do on start
                    ?.observeOn(Schedulers.io())
                    //Fetch campaigns
                    ?.flatMapSingle { interactor.fetchUnapprovedCampaigns() }
                    //Display campaigns
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.retrySubscribeWithNetworkErrorHandling(
                        { view?.showBadge(it.size) },
                        { Timber.d(it, "error fetching campaigns") }
                    )
            )
        }

        addSubscription(
            view?.onStart
                //What to do on start
                ?.observeOn(Schedulers.io())
                //Fetch campaigns
                ?.flatMapSingle { interactor.fetchCampaigns() }
                //Display campaigns
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.retrySubscribeWithNetworkErrorHandling(
                    {
                        populateAdapterPages(it)
                        // After each successful load, the onboarding bottom sheet takes precedence
                        // over the Play Store rating prompt. The rating prompt is considered only
                        // when onboarding is not due.
                        if (interactor.shouldShowOnboarding()) {
                            view?.showBottomSheetDialog()
                        } else {
                            val playStoreRating = PlayStoreRating()
                            if (playStoreRating.shouldShowDialog())
                                view?.let { playStoreRating.showStepOne(it.context) }
                        }
                    })
        )

        // Refreshes the stored user on each start, so later Auth-based checks use the updated
        // data.
        addSubscription(
            view?.onStart
                //what to do on start
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle { interactor.getMe() }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.retrySubscribeWithNetworkErrorHandling({ interactor.saveShopUser(it) })
        )

        addSubscription(
            view?.campaignClicks
                //which campaign was clicked
                ?.observeOn(AndroidSchedulers.mainThread())
                //Show an error message or move to the next view
                ?.subscribe {
                // An invalid campaign shows the edit error even when only a preview was requested;
                // otherwise the edit flag picks edit or preview.
                if (!it.campaign.isValidToEdit()) {
                    view?.showEditError(it.campaign)
                } else {
                    if (it.edit) {
                        routing.editCampaign(it.campaign)
                    } else {
                        routing.previewCampaign(it.campaign)
                    }
                }
            }
        )

        addSubscription(
            view?.stockStatusClicks
                //which campaign was clicked
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    routing.showStockStatus(it)
                }
        )

        addSubscription(
            view?.approvalClicks
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { routing.goToCampaignApproval() }
        )

        addSubscription(
            view?.mallVisitsInfoButtonClicked
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { view?.showMallVisitsInfoToast() }
        )

        addSubscription(
            view?.deleteCampaignClicks
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { view?.showDeleteConfirmation(it) }
        )

        // showLoading runs on the emitting thread before the work switches to io. On success or
        // failure the whole list is refetched, and a failure also shows the error first.
        addSubscription(
            view?.deleteConfirmed
                ?.doOnNext { view?.showLoading() }
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle { interactor.deleteCampaign(it) }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.retrySubscribe(
                    { fetchCampaigns(view) },
                    {
                        view?.showLoadingError(it)
                        fetchCampaigns(view)
                    }
                )
        )
        addSubscription(
            view?.showGuideDialogClicks
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { routing.goToReservationSetupGuide() }
        )
        // Using the guide action and dismissing the guide dialog both mark onboarding as shown.
        addSubscription(
            view?.setOnboardingReservationGuideAction
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { interactor.flagShownOnboarding() }
        )
        addSubscription(
            view?.guideDialogDismiss
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { interactor.flagShownOnboarding() }
        )

        //view ui events
        view?.uiEvents?.let {
            //screen tracking
            addSubscription(createStartScreenTrackingEvent(it))
            addSubscription(createStopScreenTrackingEvent(it))
            //view lifecycle
            addSubscription(onViewCreate(it))
            addSubscription(descriptionClicked(it))
        }

        // deleteConfirmed has this second subscriber, which logs the deletion as soon as it is
        // confirmed, whether or not the API delete succeeds.
        addSubscription(createCampaignDeletedTrackingEvent(view?.deleteConfirmed))
    }

    // One-shot refetch after a delete. retry(3) resubscribes up to three times, so the API is
    // called at most four times before showLoadingError runs.
    private fun fetchCampaigns(view: CampaignsContract.View?) {
        addSubscription(interactor.fetchCampaigns()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retry(3)
            ?.subscribeWithNetworkErrorHandling(
                {
                    populateAdapterPages(it)
                },
                {
                    view?.showLoadingError(it)
                })
        )
    }

    //region ui events

    private fun onViewCreate(uiEvents: Observable<UiEvent>): Disposable {
        // Shows the managed shop only for users with more than one shop to manage; for others the
        // event is dropped.
        return uiEvents.ofType<LifecycleEvents.OnViewCreated>()
            .filter { interactor.hasMoreShopsToManage() }
            .map { interactor.getCurrentlyManagedShop() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithNetworkErrorHandling(
                { view?.showCurrentShop(it) },
                { Timber.d(it, "an error occurred while getting managed shop") }
            )
    }

    private fun createStartScreenTrackingEvent(uiEvents: Observable<UiEvent>): Disposable {
        // Starts the timer for the tab carried by the event. Stop events arrive separately, as
        // screen names, in createStopScreenTrackingEvent.
        return uiEvents.ofType<CampaignEvents.StartScreenTrackEvent>()
            .map { it.tab }
            .subscribe(
                { tab -> interactor.startScreenTracking(tab) },
                { Timber.d("An error occurred while starting screen tracking") }
            )
    }

    private fun createCampaignDeletedTrackingEvent(uiEvents: Observable<Campaign>?): Disposable? {
        return uiEvents
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(
                { campaign ->
                    interactor.trackDeletedCampaignEvent(campaign.id, campaign.name)
                },
                { e ->
                    Timber.d(e, "An error occurred while tracking deleted campaign event")
                }
            )
    }

    private fun createStopScreenTrackingEvent(uiEvents: Observable<UiEvent>): Disposable {
        return uiEvents.ofType<EventLogEvents.StopScreenTrackEvent>()
            .map { it.screenName }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { screenName ->
                    interactor.stopScreenTracking(screenName)
                },
                {
                    Timber.d("An error occurred while stopping screen tracking")
                }
            )
    }

    private fun descriptionClicked(uiEvents: Observable<UiEvent>): Disposable {
        // Tapping the subtitle opens the shop selector.
        return uiEvents.ofType<CampaignEvents.SubtitleClicked>()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithNetworkErrorHandling(
                { routing.goToShopSelector() },
                { Timber.d(it, "an error occurred while routing to shop selector") }
            )
    }

    //endregion

    //region aux methods

    private fun populateAdapterPages(campaigns: List<Campaign>?) {
        // A null list leaves all pages unchanged. Otherwise each tab gets its filtered list sorted
        // with its own strategy, using a new sorter per tab.
        campaigns?.let { campaignList ->
            view?.populatePage(CampaignsSorter().sortCampaigns(
                campaignList.filterCampaigns(
                    TabType.ACTIVE
                ), activeTabSortingStrategy
            ), TabType.ACTIVE)
            view?.populatePage(CampaignsSorter().sortCampaigns(
                campaignList.filterCampaigns(
                    TabType.UPCOMING
                ), upcomingTabSortingStrategy
            ), TabType.UPCOMING)
            view?.populatePage(CampaignsSorter().sortCampaigns(
                campaignList.filterCampaigns(
                    TabType.EXPIRED
                ), expiredTabSortingStrategy
            ), TabType.EXPIRED)
        }
    }

    //endregion
}
