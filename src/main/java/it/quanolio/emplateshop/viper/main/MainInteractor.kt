/*
 * Implements the main screen's interactor by delegating to the Api services, the Auth store,
 * CampaignCategories and ClickAndCollect, and returns network calls as RxJava Singles that the
 * presenter schedules. Only session migration combines steps: it takes the legacy token out of
 * Auth, exchanges it for a session, and puts the token back if the exchange fails.
 */
package it.quanolio.emplateshop.viper.main

import android.annotation.SuppressLint

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.Token
import it.quanolio.emplateshop.data.api.models.input.MigrateBundle
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MainInteractor : BaseRxInteractor(), MainContract.Interactor, KoinComponent {
    private val eventLogManager: EventLogManager by inject()

    override fun clearPostCategories() {
        CampaignCategories.clearCategories()
    }

    override fun getAllPostCategories(): Single<ArrayList<PostCategory>> {
        return Api.quanolioApi.getCategories()
    }

    override fun autoSelectCategories(allValidCategories: List<PostCategory>) {
        // Does nothing when there is no current user, or when that user's shop or shop categories
        // are null.
        Auth.currentUser()?.shop?.shopCategories?.let {
            CampaignCategories.autoSelectCategories(it, allValidCategories)
        }
    }

    override fun savePostCategories(selectedCategories: ArrayList<PostCategory>) {
        CampaignCategories.saveCategories(selectedCategories)
    }

    override fun isCnCEnabled(): Boolean {
        return ClickAndCollect.isEnabled()
    }

    override fun getShopUser(): Single<ShopUser> {
        return Api.quanolioShopApi.getMe()
    }

    override fun setShopUser(shopuser: ShopUser) {
        Auth.setUser(shopuser)
    }

    override fun logoutUser() {
        Auth.logout()
    }

    override fun hasSession(): Boolean {
        return Auth.getSession() != null
    }

    override fun shouldMigrateToSession(): Boolean {
        return Auth.shouldMigrateToSession()
    }

    override fun migrateToSession(): Single<Session> {
        val token = Auth.getToken()
        return if (token != null) {
            // The token is removed when this method is called, before anything subscribes, so it
            // stays gone while the request runs and only the error handler below restores it.
            Auth.removeToken()
            // On success the new session is stored in Auth and then emitted unchanged.
            Api.quanolioApi.migrateToSession(MigrateBundle(token)).map {
                Auth.newSession(it)
                it
            }.doOnError {
                // Keep the legacy token usable when the migration fails
                Auth.useNewToken(Token(token, "irrelevant"))
            }
        } else {
            // Without a legacy token the Single fails at once and no request is made.
            Single.error(RuntimeException("No token stored locally"))
        }
    }

    /**
     * Fire-and-forget: the call runs on the io scheduler, is tried at most twice, ignores both
     * result and error, and keeps no Disposable.
     */
    @SuppressLint("CheckResult")
    override fun sendConsent() {
        Api.quanolioShopApi.postConsent()
                .subscribeOn(Schedulers.io())
                .retry(1L)
                .subscribe({}, {})
    }

    override fun fetchOpenReservations(): Single<List<Reservation>> {
        return Api.quanolioShopApi.getConversations(ReservationTabType.OPEN.type)
    }

}
