/*
 * Measures elapsed wall time by reading the injected time provider at start and at stop, and
 * returns whole seconds.
 */
package it.quanolio.emplateshop.analytics.event.time.tracker

import it.quanolio.emplateshop.analytics.event.time.provider.ITimeProvider

import java.util.concurrent.TimeUnit

class TimeTracker(
    private val timeProvider: ITimeProvider
) : ITimeTracker {

    /**
     * Holds the start time until startTrackingTime sets it, so startTrackingTime must be called
     * before stopTrackingTime.
     */
    private var startTime: Long = -1

    override fun startTrackingTime() {
        startTime = timeProvider.currentTimeInMillis
    }

    override fun stopTrackingTime(): Long {
        val stopTime = timeProvider.currentTimeInMillis
        val elapsedTimeInMillis = stopTime - startTime

        // Truncates toward zero: 2999 ms elapsed returns 2, and anything under 1000 ms returns 0.
        return TimeUnit.MILLISECONDS.toSeconds(elapsedTimeInMillis)
    }
}
