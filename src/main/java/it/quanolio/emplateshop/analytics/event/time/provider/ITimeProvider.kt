/*
 * Exposes the current time in milliseconds, so callers can substitute clocks.
 */
package it.quanolio.emplateshop.analytics.event.time.provider

interface ITimeProvider {
    val currentTimeInMillis: Long
}
