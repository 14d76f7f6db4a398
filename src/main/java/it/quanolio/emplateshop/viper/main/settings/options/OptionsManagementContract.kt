package it.quanolio.emplateshop.viper.main.settings.options

import android.app.Activity

import e.d.a.a.c
import e.g.a.b.a.b

import f.a.l_2
import f.a.u

import it.quanolio.emplateshop.data.api.models.OptionsRequest
import it.quanolio.emplateshop.data.api.models.ShopUser

interface OptionsManagementContract {

    interface View : c {

        /**
         * onStart triggers the load; onDeleteClicked carries the option strings selected for
         * deletion.
         */
        val onStart: l_2<Activity>
        val onDeleteClicked: l_2<List<String>>
        /**
         * A null list leaves the current adapter and list unchanged.
         */
        fun bindOptions(options: List<String>?)
        fun clearActionMode()
        fun showError(error: Throwable)
        fun showProgress()
        fun hideProgress()
    }

    interface Interactor : b {

        fun getUserOptions(): List<String>
        fun getMe(): u<ShopUser>
        fun saveUserOptions(options: List<String>): u<OptionsRequest>
        fun saveShopUser(shopUser: ShopUser)
    }

    interface Routing : e.g.a.b.c.b<Activity>
}
