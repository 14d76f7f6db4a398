package it.quanolio.emplateshop.data.local.campaign

import e.c.c.f_2
import e.c.c.z.a

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.util.Date

import kotlin.q

class LastUsedParameterOptions {
    companion object {
        /**
         * The default date is taken at each call, and every option in the list gets that same
         * date.
         */
        fun saveParameterOptions(parameterOptions: List<String>, date: Date = Date(System.currentTimeMillis())) {

            val list: ArrayList<q<String, Date>> = arrayListOf()
            parameterOptions.forEach { string ->
                list.add(q(string, date))
            }

            QuanolioShopApp.sharedPrefs
                    .edit()
                    .putString(PrefKeys.PARAMETERS_OPTIONS.name, f_2().r(list))
                    .apply()
        }

        fun removeParameterOptions() {
            QuanolioShopApp.sharedPrefs
                    .edit()
                    .remove(PrefKeys.PARAMETERS_OPTIONS.name)
                    .apply()
        }

        /**
         * Unlike LastSavedParameters.getParameters, returns null when nothing is stored.
         */
        fun getParameterOptions(): ArrayList<q<String, Date>>? =
                QuanolioShopApp.sharedPrefs
                        .getString(PrefKeys.PARAMETERS_OPTIONS.name, null)
                        ?.let {
                            val type = object : a<ArrayList<q<String, Date>>>() {}.type
                            f_2().j<ArrayList<q<String, Date>>>(it, type)
                        }
    }
}
