/*
 * Drives the app's main entry screen: on attach it wires the view's click streams to routing and
 * consent handling, then picks a start path from the stored auth state. An existing session goes
 * straight to campaign setup, a legacy token is first migrated to a session, and anything else
 * sends the user to login. Campaign setup starts the user, category and reservation requests
 * asynchronously and navigates to campaigns without waiting for them. All subscriptions go through
 * addSubscription, and network work runs on the io scheduler with results observed on the main
 * thread.
 */
package it.quanolio.emplateshop.viper.main

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.data.api.isServerError
import it.quanolio.emplateshop.viper.common.BaseViperPresenter

import java.net.UnknownHostException

import retrofit2.HttpException

class MainPresenter : BaseViperPresenter<MainContract.View, MainContract.Interactor, MainContract.Routing>() {

    override fun createInteractor(): MainContract.Interactor {
        return MainContract.Module.interactor()
    }

    override fun createRouting(): MainContract.Routing {
        return MainContract.Module.routing()
    }

    override fun attachView(view: MainContract.View?) {
        super.attachView(view)

        addSubscription(view?.createClicked?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            routing.createCampaign()
        })

        addSubscription(view?.retryClicked?.subscribe {
            // Retry token migration
            migrateToken(view)
        })

        addSubscription(view?.consentAcceptClicked?.subscribe {
            handleTermsAcceptance()
        })

        addSubscription(view?.consentRefuseClicked?.subscribe {
            handleTermsRefusal()
        })

        // Each terms click fetches the shop user again off the main thread, then opens the terms
        // for that user's organization id.
        addSubscription(view?.consentTermsClicked?.observeOn(Schedulers.io())?.flatMapSingle{
            interactor.getShopUser()
        }?.observeOn(AndroidSchedulers.mainThread())?.subscribeWithNetworkErrorHandling({
            routing.showTerms(it.shop.organization.id)
        }))

        // The click streams are wired before this branch, so the retry and consent buttons work
        // whichever path is taken.
        if (interactor.hasSession()) { // If a session already exists
            view?.hideProgress()
            continueToCampaigns()
        } else if (interactor.shouldMigrateToSession()) { // If we can deduce a session from a legacy token
            migrateToken(view)
        } else { // Otherwise start a fresh new login session
            routing.goToLogin()
        }
    }

    private fun migrateToken(view: MainContract.View?) {
        view?.showProgress()
        addSubscription(interactor.migrateToSession()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithNetworkErrorHandling(
                        {
                            view?.hideProgress()
                            continueToCampaigns()
                        },
                        {
                            view?.hideProgress()
                            // An unreachable host or an HttpException flagged by isServerError
                            // keeps the token, which the interactor restored on error, and offers
                            // a retry. Any other error, including other HTTP failures, logs the
                            // user out and shows the error on the login screen.
                            if (it is UnknownHostException || (it is HttpException && it.isServerError())) { // Preserve token and keep user logged in
                                view?.hideProgress()
                                view?.showRetryDialog()
                            } else { // Remove token, show alert and redirect user to login screen
                                interactor.logoutUser()
                                routing.goToLoginWithError(it)
                            }
                        }
                ))
    }

    private fun continueToCampaigns() {
        addSubscription(interactor.getShopUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithNetworkErrorHandling(
                        {
                            // The user is stored before the consent check. Accepting the dialog
                            // sends consent, and refusing it logs out and returns to login.
                            interactor.setShopUser(it)
                            if (it.should_consent)
                                view?.showConsentDialog()
                        }
                ))

        // Clear categories
        interactor.clearPostCategories()

        // Manage post categories
        addSubscription(interactor.getAllPostCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithNetworkErrorHandling(
                        {
                            // The freshly fetched list replaces the saved categories and is then
                            // auto-selected against the shop categories of whichever user Auth
                            // holds at that moment. Fetch errors are ignored.
                            interactor.savePostCategories(it)
                            interactor.autoSelectCategories(it)
                        },{}
                ))

        // The badge is refreshed now and again on every conversation update the view reports, but
        // only when click and collect is enabled.
        if (interactor.isCnCEnabled()) {
            addSubscription(view?.onConversationUpdated
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        updateReservationBadge()
                    }, {
                        it.printStackTrace()
                    }))

            updateReservationBadge()
        }

        // Navigation happens right away, and the requests above finish later on the main thread.
        routing.goToCampaigns()
    }

    private fun handleTermsAcceptance() {
        interactor.sendConsent()
    }

    private fun handleTermsRefusal() {
        interactor.logoutUser()
        routing.goToLogin()
    }

    private fun updateReservationBadge() {
        addSubscription(interactor.fetchOpenReservations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithNetworkErrorHandling({
                    // The badge shows how many open reservations were returned.
                    view?.updateReservationBadgeListener?.setNotificationBadge(it.size)
                }, {
                    it.printStackTrace()
                }))
    }

}
