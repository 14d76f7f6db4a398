/*
 * Groups the analytics modules into one list, holding only eventModule.
 */
package it.quanolio.emplateshop.analytics

import it.quanolio.emplateshop.analytics.event.eventModule

val analyticsModule = listOf(
        eventModule
)
