package it.quanolio.emplateshop.viper.login

import android.app.Activity
import android.content.Context
import android.os.Bundle

import e.g.a.b.d.a
import e.g.a.b.d.b

import f.a.l_2
import f.a.u

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.LoginBundle

interface LoginContract {
    interface View : b {
        fun showError(error: Throwable)
        fun showLoading()
        val contactSupportClick: l_2<ButtonClick>
        val forgotPasswordClick: l_2<ButtonClick>
        /**
         * Carries the same bundle as loginClicks, but comes from the keyboard's Done action.
         */
        val keyboardReturn: l_2<LoginBundle>
        val loginClicks: l_2<LoginBundle>
        val args: Bundle?
        override fun getContext(): Context
    }

    interface Interactor : e.g.a.b.a.b {
        override fun attach()
        override fun detach(retainInstance: Boolean)
        fun performLogin(loginBundle: LoginBundle): u<Session>
        val me: u<ShopUser>
        val allPossibleShopsToManage: u<List<ManageableShop>>
        fun clearLogin()
        fun saveShopUser(shopUser: ShopUser?)
        fun saveShop(shop: ManageableShop?)
        fun saveSession(session: Session?)
    }

    interface Routing : e.g.a.b.c.b<Activity> {
        override fun attach(view: a)
        override fun detach(retainInstance: Boolean)
        fun goToMain()
        fun goToShopSelector(shopList: List<ManageableShop>)
        fun goToForgotPassword()
        fun goToSupportMail()
        fun isContextAttached(): Boolean
        fun getRelatedContext(): Context?
        fun finish()
    }

    /**
     * Each accessor returns the assigned instance if one is set. Otherwise it builds a new default
     * on every call, and nothing is cached.
     */
    class Module {
        companion object {
            /**
             * Internal and writable so code in this module can substitute an implementation.
             */
            internal var interactor: Interactor? = null
            fun interactor(): Interactor {
                return interactor ?: LoginInteractor()
            }
            internal var routing: Routing? = null
            fun routing(): Routing {
                return routing ?: LoginRouting()
            }
        }
    }
}
