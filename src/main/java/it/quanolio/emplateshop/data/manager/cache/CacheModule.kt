/*
 * Registers one shared CacheManager in Koin, built from a SharedPreferences instance that another
 * Koin module has to define.
 */
package it.quanolio.emplateshop.data.manager.cache

import android.content.SharedPreferences

import org.koin.dsl.module

val cacheModule = module {

    single<CacheManager> {
        val sharedPreferences = get<SharedPreferences>()
        CacheManagerProvider(sharedPreferences)
    }
}
