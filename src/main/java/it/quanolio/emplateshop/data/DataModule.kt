/*
 * Declares Koin singletons for the default shared preferences and a configured Gson. It then joins
 * them with the manager module into the list that is loaded as dataModule.
 */
package it.quanolio.emplateshop.data

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson

import com.google.gson.GsonBuilder

import it.quanolio.emplateshop.data.manager.managerModule

import org.koin.android.ext.koin.androidContext

import org.koin.dsl.module

val commonDataModule = module {
    single<SharedPreferences> {
        PreferenceManager.getDefaultSharedPreferences(androidContext())
    }

    single<Gson> { constructGson() }
}

val dataModule = commonDataModule + managerModule

private fun constructGson(): Gson {
    val builder = GsonBuilder()
    // Dates are parsed and written in this ISO-style pattern with a numeric zone offset.
    builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ")
    builder.setLenient()

    return builder.create()
}
