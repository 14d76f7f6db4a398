/*
 * Measures the time between a start call and a stop call.
 */
package it.quanolio.emplateshop.analytics.event.time.tracker

interface ITimeTracker {
    fun startTrackingTime()
    fun stopTrackingTime(): Long
}
