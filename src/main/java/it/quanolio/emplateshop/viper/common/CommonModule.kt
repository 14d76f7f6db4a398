/*
 * Registers one shared ResourceProvider, built on the Android context, as IResourceProvider.
 */
package it.quanolio.emplateshop.viper.common

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val commonModule = module {
    single<IResourceProvider> { ResourceProvider(androidContext()) }
}
