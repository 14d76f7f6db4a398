/*
 * Reservation tabs; value is the tab's pager position and adapter index.
 */
package it.quanolio.emplateshop.viper.main.reservation.list

enum class ReservationTabType(val value: Int, val type: String) {
    OPEN(0, "open"),
    WAITING(1, "waiting"),
    RESOLVED(2, "resolved");
}
