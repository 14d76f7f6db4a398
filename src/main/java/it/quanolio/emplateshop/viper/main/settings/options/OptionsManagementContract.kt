/*
 * Declares the roles of the options screen. The View exposes start and delete events as
 * observables and accepts display calls. The Interactor reads the cached options, fetches and
 * stores the current user, and submits options. Routing is tied to an Activity.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import android.app.Activity

import com.hannesdorfmann.mosby.mvp.MvpView
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.OptionsRequest
import it.quanolio.emplateshop.data.api.models.ShopUser

interface OptionsManagementContract {

    interface View : MvpView {

        val onStart: Observable<Activity>
        val onDeleteClicked: Observable<List<String>>
        fun bindOptions(options: List<String>?)
        fun clearActionMode()
        fun showError(error: Throwable)
        fun showProgress()
        fun hideProgress()
    }

    interface Interactor : ViperRxInteractor {

        fun getUserOptions(): List<String>
        fun getMe(): Single<ShopUser>
        fun saveUserOptions(options: List<String>): Single<OptionsRequest>
        fun saveShopUser(shopUser: ShopUser)
    }

    interface Routing : ViperRxRouting<Activity>
}
