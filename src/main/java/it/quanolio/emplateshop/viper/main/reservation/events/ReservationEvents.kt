/*
 * Sealed UI events for reservations; its single event carries the tab whose screen tracking
 * starts.
 */
package it.quanolio.emplateshop.viper.main.reservation.events

import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationTabType

sealed class ReservationEvents: UiEvent {
    data class StartScreenTrackEvent(val tabType: ReservationTabType): ReservationEvents()
}
