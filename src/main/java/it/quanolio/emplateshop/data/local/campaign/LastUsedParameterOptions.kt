/*
 * Stores a list of option strings in shared preferences as JSON, pairing each string with the same
 * timestamp, and reads them back as string and date pairs. Each save replaces the whole stored
 * list. Unlike the parameter store, getParameterOptions returns null when nothing has been saved.
 */
package it.quanolio.emplateshop.data.local.campaign

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.util.Date

class LastUsedParameterOptions {
    companion object {
        /**
         * The date defaults to the current time, so one call stamps every option with one shared
         * time.
         */
        fun saveParameterOptions(parameterOptions: List<String>, date: Date = Date(System.currentTimeMillis())) {

            val list: ArrayList<Pair<String, Date>> = arrayListOf()
            // For example, options [a, b] saved at time T are stored as [(a, T), (b, T)].
            parameterOptions.forEach { string ->
                list.add(Pair(string, date))
            }

            QuanolioShopApp.sharedPrefs
                    .edit()
                    .putString(PrefKeys.PARAMETERS_OPTIONS.name, Gson().toJson(list))
                    .apply()
        }

        fun removeParameterOptions() {
            QuanolioShopApp.sharedPrefs
                    .edit()
                    .remove(PrefKeys.PARAMETERS_OPTIONS.name)
                    .apply()
        }

        /**
         * A missing key skips the let block and yields null.
         */
        fun getParameterOptions(): ArrayList<Pair<String, Date>>? =
                QuanolioShopApp.sharedPrefs
                        .getString(PrefKeys.PARAMETERS_OPTIONS.name, null)
                        ?.let {
                            val type = object : TypeToken<ArrayList<Pair<String, Date>>>() {}.type
                            Gson().fromJson<ArrayList<Pair<String, Date>>>(it, type)
                        }
    }
}
