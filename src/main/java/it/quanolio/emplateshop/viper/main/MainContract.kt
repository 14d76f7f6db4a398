/*
 * Defines the VIPER contract for the main screen. The view offers display methods plus Observables
 * of user actions, the interactor covers session, reservations, post categories, shop user and
 * consent, and the routing covers navigation. Module supplies the interactor and routing,
 * returning an assigned instance when one is set and otherwise a new default.
 */
package it.quanolio.emplateshop.viper.main

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.Single
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.view.ContextHolder
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ViperView
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.ButtonClick

interface MainContract {

    class Module {
        companion object {
            /**
             * While these are null, each call to interactor() or routing() builds a new default
             * object, so successive callers do not share an instance.
             */
            internal var interactor: Interactor? = null
            internal var routing: Routing? = null

            fun interactor(): Interactor {
                return interactor ?: MainInteractor()
            }

            fun routing(): Routing {
                return routing ?: MainRouting()
            }
        }
    }

    interface Interactor : ViperRxInteractor {
        override fun attach()
        override fun detach(isChangingConfig: Boolean)
        fun logoutUser()
        /**
         * Fetches the open reservations as a single asynchronous result. Their count feeds the tab
         * badge through updateReservationBadgeListener.
         */
        fun fetchOpenReservations(): Single<List<Reservation>>
        fun isCnCEnabled(): Boolean
        fun getAllPostCategories(): Single<ArrayList<PostCategory>>
        fun autoSelectCategories(allValidCategories: List<PostCategory>)
        fun savePostCategories(selectedCategories: ArrayList<PostCategory>)
        fun setShopUser(shopuser: ShopUser)
        fun getShopUser(): Single<ShopUser>

        fun hasSession(): Boolean
        /**
         * Takes a single Session result; paired with shouldMigrateToSession and hasSession to
         * decide whether migration is needed.
         */
        fun migrateToSession(): Single<Session>
        fun shouldMigrateToSession(): Boolean
        fun clearPostCategories()

        fun sendConsent()
    }

    /**
     * Typed on Activity, so navigation runs from the activity context attached through
     * attach(view).
     */
    interface Routing : ViperRxRouting<Activity> {
        fun goToCampaigns()
        fun goToSettings()
        fun goToLogin()
        fun goToLoginWithError(error: Throwable)
        fun createCampaign()
        fun showTerms(id: Int)
        override fun attach(view: ContextHolder)
        override fun detach(isChangingConfig: Boolean)
        override fun isContextAttached(): Boolean
    }

    interface View : ViperView {
        /**
         * The view keeps this listener and passes it to the reservation fragment, which reports
         * its open-reservation count through it.
         */
        val updateReservationBadgeListener: UpdateReservationBadgeListener

        /**
         * Emits the hosting activity each time a conversation update broadcast is received.
         */
        val onConversationUpdated: Observable<Activity>

        val retryClicked: Observable<ButtonClick>

        fun showRetryDialog()
        fun hideProgress()
        fun showProgress()

        override fun getContext(): Context
        override fun getArgs(): Bundle?

        val createClicked: Observable<ButtonClick>

        /**
         * Its accept, decline and terms buttons report through the three consent streams below.
         */
        fun showConsentDialog()
        val consentAcceptClicked: Observable<ButtonClick>
        val consentRefuseClicked: Observable<ButtonClick>
        val consentTermsClicked: Observable<ButtonClick>
    }
}
