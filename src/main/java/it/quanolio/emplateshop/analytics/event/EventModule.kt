package it.quanolio.emplateshop.analytics.event

import com.google.gson.Gson
import it.quanolio.emplateshop.analytics.event.info.IInfoProvider
import it.quanolio.emplateshop.analytics.event.info.InfoProvider
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.manager.EventLogManagerProvider
import it.quanolio.emplateshop.analytics.event.time.provider.ITimeProvider
import it.quanolio.emplateshop.analytics.event.time.provider.TimeProvider
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.analytics.event.time.tracker.TimeTracker
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.manager.cache.CacheManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Api.quanolioApi is passed in directly, not resolved from Koin. The manager is a single, so one
 * in-memory event list is shared app-wide, while every TimeTracker request builds a new instance.
 */
val eventModule = module {

    // Event Manager
    single<EventLogManager> { EventLogManagerProvider(get<CacheManager>(), get<Gson>(), Api.quanolioApi, get<IInfoProvider>()) }

    // Info Provider
    single<IInfoProvider> { InfoProvider(androidContext()) }

    // Time Provider
    single<ITimeProvider> { TimeProvider() }

    // Time Tracker
    factory<ITimeTracker> { TimeTracker(get<ITimeProvider>()) }
}
