package it.quanolio.emplateshop.viper.main

import f.a.z.c.a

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

        addSubscription(view?.getCreateClicked()?.observeOn(a.a())?.subscribe {
            routing.createCampaign()
        })

        // Each retry calls migrateToSession again, which reads Auth.token afresh. If no token is
        // stored by then, the retry ends in logout.
        addSubscription(view?.getRetryClicked()?.subscribe {
            // Retry token migration
            migrateToken(view)
        })

        addSubscription(view?.getConsentAcceptClicked()?.subscribe {
            handleTermsAcceptance()
        })

        addSubscription(view?.getConsentRefuseClicked()?.subscribe {
            handleTermsRefusal()
        })

        addSubscription(view?.getConsentTermsClicked()?.observeOn(f.a.h0.a.c())?.subscribeOn(a.a())?.flatMapSingle{
            interactor.getShopUser()
        }?.subscribeWithNetworkErrorHandling {
            // Terms are opened for the organization of a freshly fetched user, not the one cached
            // in Auth.
            routing.showTerms(it.shop.organization.id)
        })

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
                .z(f.a.h0.a.c())
                .u(a.a())
                .subscribeWithNetworkErrorHandling(
                        {
                            view?.hideProgress()
                            continueToCampaigns()
                        },
                        {
                            view?.hideProgress()
                            // Only an unreachable host or a server error keeps the token and
                            // offers a retry. Any other failure, including the interactor's
                            // no-token error, logs the user out.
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
                .z(f.a.h0.a.c())
                .u(a.a())
                .subscribeWithNetworkErrorHandling(
                        {
                            interactor.setShopUser(it)
                            if (it.should_consent)
                                view?.showConsentDialog()
                        }
                ))

        // Clear categories
        interactor.clearPostCategories()

        // Manage post categories
        addSubscription(interactor.getAllPostCategories()
                .z(f.a.h0.a.c())
                .u(a.a())
                .subscribeWithNetworkErrorHandling(
                        {
                            interactor.savePostCategories(it)
                            interactor.autoSelectCategories(it)
                        },{}
                ))

        if (interactor.isCnCEnabled()) {
            addSubscription(view?.onConversationUpdated
                    ?.observeOn(a.a())
                    ?.subscribe({
                        updateReservationBadge()
                    }, {
                        it.printStackTrace()
                    }))

            // This first call fills the badge straight away instead of waiting for the first
            // conversation update.
            updateReservationBadge()
        }

        // Navigation does not wait for the user or category requests; their results arrive after
        // the campaigns screen is shown.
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
                .z(f.a.h0.a.c())
                .u(a.a())
                .subscribeWithNetworkErrorHandling({
                    view?.getUpdateReservationBadgeListener()?.setNotificationBadge(it.size)
                }, {
                    it.printStackTrace()
                }))
    }

}
