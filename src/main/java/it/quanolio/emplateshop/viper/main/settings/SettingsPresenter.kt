/*
 * Wires the settings screen's view streams to navigation, logging and display. attachView runs
 * super.attachView first, then registers every subscription through addSubscription. Clicks are
 * routed, sometimes after an interactor logging call. Lifecycle and tracking UiEvents are split by
 * type into separate helper streams. Interactor and logout work runs on the io scheduler, and
 * results are observed on the main thread before touching the view or routing.
 */
package it.quanolio.emplateshop.viper.main.settings

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io
import timber.log.Timber

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.LifecycleEvents
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents

/**
 * Presenter of the settings screen.
 */
class SettingsPresenter : BaseViperPresenter<SettingsContract.View, SettingsContract.Interactor, SettingsContract.Routing>(), ViperPresenter<SettingsContract.View> {

    override fun createRouting(): SettingsContract.Routing = SettingsContract.Module.routing()
    override fun createInteractor(): SettingsContract.Interactor  = SettingsContract.Module.interactor()

    override fun attachView(view: SettingsContract.View?) {
        super.attachView(view)

        // On every resume the reminder text is re-read from Reminders.reminders, so values changed
        // while the screen was paused appear on return.
        addSubscription(view?.onResume
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    view.showReminderText(Reminders.reminders) })

        // The CNC branch is decided once, at attach time; when it is disabled, manageOptionsClicks
        // is never subscribed, so those clicks are ignored.
        if (interactor.isCncEnabled) {
            view?.displayCncOptions(true)
            addSubscription(
                    view?.manageOptionsClicks
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { routing.goToManageOptions() })
        } else view?.displayCncOptions(false)

        addSubscription(view?.reminderClicks
                ?.observeOn(mainThread())
                ?.subscribe { routing.goToReminders() })

        addSubscription(view?.contactSupportClicks
                ?.doOnNext {
                    interactor.logContactSupportClicked()
                }
                ?.observeOn(mainThread())
                ?.subscribe {
                    // When Auth.currentUser() returns null, the click does nothing.
                    Auth.currentUser()?.let { routing.goToSupportMail(it) }
                })

        // Maybe.fromCallable completes empty when currentUser is null, so flatMapMaybe drops the
        // click and neither the log call nor the routing runs.
        addSubscription(view?.createPrizeClicks
                ?.flatMapMaybe { Maybe.fromCallable<ShopUser> { interactor.currentUser } }
                ?.doOnNext {
                    interactor.logClickedCreatePrize()
                }
                ?.observeOn(mainThread())
                ?.subscribe { it?.let { user -> routing.goToPrizeMail(user, createPrizeEmail(user)) } })

        // The click is logged before logout starts. Because doOnEvent fires on both success and
        // error of the logout Single, goToLogin is called either way, and an error still reaches
        // the Timber handler afterwards.
        addSubscription(view?.logOutClicks
                ?.doOnNext {
                    interactor.logClickedLogOut()
                }
                ?.flatMapSingle { interactor.logout()
                        .subscribeOn(io())
                        .observeOn(mainThread())
                        .doOnEvent { _, _ -> routing.goToLogin() } }
                ?.observeOn(mainThread())
                ?.subscribeWithNetworkErrorHandling({}, { Timber.e(it) }))

        addSubscription(startScreenTracking(view?.uiEvents))
        addSubscription(stopScreenTracking(view?.uiEvents))
        // The remaining helpers take a non-null stream, so they are wired only when the view
        // exposes uiEvents.
        view?.uiEvents?.let { uiEvents ->
            addSubscription(onViewCreated(uiEvents))
            addSubscription(chooseShopClicked(uiEvents))
            addSubscription(setSubtitle(uiEvents))
        }

        // This sets the initial reminder text from the interactor; the onResume subscription later
        // replaces it with Reminders.reminders.
        view?.showReminderText(interactor.reminderSettings)
        showUserInfo(view)
    }

    private fun showUserInfo(view: SettingsContract.View?) {
        interactor.currentUser?.let { user -> view?.showUserInfo(user) }
    }

    private fun startScreenTracking(uiEvents: Observable<UiEvent>?) =
            uiEvents
                    ?.ofType(EventLogEvents.StartScreenTrackEvent::class.java)
                    ?.subscribeWithNetworkErrorHandling({ interactor.startScreenTracking() },
                            { Timber.e(it, "an error occurred while starting screen tracking") })

    private fun stopScreenTracking(uiEvents: Observable<UiEvent>?) =
            uiEvents
                    ?.ofType(EventLogEvents.StopScreenTrackEvent::class.java)
                    ?.map { it.screenName }
                    ?.subscribeOn(io())
                    ?.subscribeWithNetworkErrorHandling({ screenName -> interactor.stopScreenTracking(screenName) },
                            { Timber.e(it, "an error occurred while stopping screen tracking") })

    /**
     * The has-more-shops flag is set before filtering, so it is always updated, but a shop is
     * shown only when more than one exists and one matches shopId. For example, ids 1, 2, 3 with
     * shopId 2 set the flag to true and show shop 2. A single shop sets it to false and shows
     * nothing. If no id matches, fromCallable gets null and the Maybe completes empty.
     */
    private fun onViewCreated(uiEvents: Observable<UiEvent>) =
            uiEvents
                    .ofType(LifecycleEvents.OnViewCreated::class.java)
                    .flatMapMaybe { interactor.allPossibleShopsToManage
                            .doOnSuccess { interactor.setHasMoreShopsToManage(it.size > 1) }
                            .filter { it.size > 1 }
                            .subscribeOn(io())
                            .flatMap { shops ->
                                val shopId = interactor.shopId
                                Maybe.fromCallable<ManageableShop> { shops.firstOrNull { it.id == shopId } }
                            }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWithNetworkErrorHandling(
                            { shop -> view?.showCurrentlyManagedShop(shop) },
                            { Timber.e(it, "an error occurred while fetching shops") })

    /**
     * Each ChooseShopClick opens the shop selector on the main thread.
     */
    private fun chooseShopClicked(uiEvents: Observable<UiEvent>) =
            uiEvents.ofType(SettingsEvents.ChooseShopClick::class.java)
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribeWithNetworkErrorHandling(
                            { routing.goToShopSelector() },
                            { Timber.e(it, "an error occurred while clicking on choose shop") })

    /**
     * This reacts to the same OnViewCreated event as onViewCreated. A missing shop or organization
     * passes null names to setSubtitle.
     */
    private fun setSubtitle(uiEvents: Observable<UiEvent>) =
            uiEvents.ofType(LifecycleEvents.OnViewCreated::class.java)
                    .map { interactor.currentUser }
                    .observeOn(mainThread())
                    .subscribeWithNetworkErrorHandling(
                            { user -> view?.setSubtitle(user?.shop?.name, user?.shop?.organization?.name) },
                            { Timber.e(it, "an error occurred while setting the subtitle") })

    /**
     * Falls back to the support_email string when the organization's prizeEmail is null, empty or
     * whitespace only; for example, "  " yields the support address.
     */
    private fun createPrizeEmail(shopUser: ShopUser?): String =
            if (shopUser?.shop?.organization?.prizeEmail.isNullOrBlank())
                interactor.getString(R.string.support_email)
            else shopUser?.shop?.organization?.prizeEmail!!
}
