package it.quanolio.emplateshop.data

import android.content.SharedPreferences
import android.preference.PreferenceManager

import e.c.c.f_2 as Gson

import e.c.c.g_2 as GsonBuilder

import it.quanolio.emplateshop.data.manager.managerModule

import k.b.c.b.b as module

import k.b.a.b.b.b.a as androidContext

val commonDataModule = module {
    // One SharedPreferences and one Gson are shared across the app.
    single<SharedPreferences> {
        PreferenceManager.getDefaultSharedPreferences(androidContext())
    }

    single<Gson> { constructGson() }
}

val dataModule = commonDataModule.g(managerModule)

private fun constructGson(): Gson {
    val gson = GsonBuilder()
    gson.e("yyyy-MM-dd'T'HH:mm:ssZZ")
    gson.f()

    return gson.b()
}
