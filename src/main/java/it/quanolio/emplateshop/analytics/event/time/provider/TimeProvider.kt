/*
 * Supplies the current time from System.currentTimeMillis on every read.
 */
package it.quanolio.emplateshop.analytics.event.time.provider

class TimeProvider : ITimeProvider {
    override val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
