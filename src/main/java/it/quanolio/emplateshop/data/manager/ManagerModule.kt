/*
 * Groups the cache and error Koin modules into one list so they can be registered together.
 */
package it.quanolio.emplateshop.data.manager

import it.quanolio.emplateshop.data.manager.cache.cacheModule
import it.quanolio.emplateshop.data.manager.error.errorModule

val managerModule = listOf(
        cacheModule,
        errorModule
)
