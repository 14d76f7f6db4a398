/*
 * Declares the login screen's VIPER pieces. The view exposes click and keyboard streams and two
 * display methods. The interactor returns Singles for logging in, loading the current user and
 * listing the shops the user can manage, and it stores the session, user and shop. The routing
 * opens the main screen, the shop selector, the forgot-password screen or the support mail. Module
 * supplies the interactor and routing implementations.
 */
package it.quanolio.emplateshop.viper.login

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ContextHolder
import com.mateuszkoslacz.moviper.iface.view.ViperView

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.LoginBundle

interface LoginContract {
    interface View : ViperView {
        fun showError(error: Throwable)
        fun showLoading()
        val contactSupportClick: Observable<ButtonClick>
        val forgotPasswordClick: Observable<ButtonClick>
        val keyboardReturn: Observable<LoginBundle>
        val loginClicks: Observable<LoginBundle>
        override fun getArgs(): Bundle?
        override fun getContext(): Context
    }

    interface Interactor : ViperRxInteractor {
        override fun attach()
        override fun detach(retainInstance: Boolean)
        fun performLogin(loginBundle: LoginBundle): Single<Session>
        fun getMe(): Single<ShopUser>
        fun getAllPossibleShopsToManage(): Single<List<ManageableShop>>
        fun clearLogin()
        fun saveShopUser(shopUser: ShopUser)
        fun saveShop(shop: ManageableShop)
        fun saveSession(session: Session)
    }

    interface Routing : ViperRxRouting<Activity> {
        override fun attach(view: ContextHolder)
        override fun detach(retainInstance: Boolean)
        fun goToMain()
        fun goToShopSelector(shopList: List<ManageableShop>)
        fun goToForgotPassword()
        fun goToSupportMail()
        override fun isContextAttached(): Boolean
        fun finish()
    }

    class Module {
        companion object {
            /**
             * When left null, interactor() builds a new LoginInteractor on every call; code in the
             * same module can assign one to be returned instead.
             */
            internal var interactor: Interactor? = null
            fun interactor(): Interactor {
                return interactor ?: LoginInteractor()
            }
            /**
             * Same rule as interactor: a set value wins, otherwise each routing() call creates a
             * new LoginRouting.
             */
            internal var routing: Routing? = null
            fun routing(): Routing {
                return routing ?: LoginRouting()
            }
        }
    }
}
