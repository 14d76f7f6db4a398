/*
 * Declares a callback that receives the number of open reservations for a badge.
 */
package it.quanolio.emplateshop.viper.main

interface UpdateReservationBadgeListener {
    fun setNotificationBadge(numberOfOpenedReservation: Int)
}
