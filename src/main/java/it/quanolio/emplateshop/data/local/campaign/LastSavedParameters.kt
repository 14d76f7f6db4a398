/*
 * Keeps one list of parameters in the app's shared preferences as a single Gson JSON string and
 * reads it back. Each save overwrites the previous list, and removeParams deletes the entry.
 * getParameters returns an empty list when nothing is stored, so callers never get null from a
 * missing entry.
 */
package it.quanolio.emplateshop.data.local.campaign

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.viper.QuanolioShopApp

class LastSavedParameters {
    companion object {

        /**
         * The write goes through apply, which returns before the change reaches disk.
         */
        fun saveParameters(parameters: List<Parameter>) =
                QuanolioShopApp.sharedPrefs
                        .edit()
                        .putString(PrefKeys.PARAMETERS.name, Gson().toJson(parameters))
                        .apply()

        fun getParameters(): List<Parameter> {
            val json = QuanolioShopApp.sharedPrefs
                    .getString(PrefKeys.PARAMETERS.name, null)
            return if (json != null) {
                // The TypeToken keeps the generic element type, so Gson builds Parameter objects
                // rather than plain maps.
                val type = object : TypeToken<ArrayList<Parameter>>() {}.type
                Gson().fromJson<ArrayList<Parameter>>(json, type)
            } else {
                ArrayList()
            }
        }

        fun removeParams() = with(QuanolioShopApp.sharedPrefs.edit()) {
            remove(PrefKeys.PARAMETERS.name)
            apply()
        }
    }
}
