/*
 * Holds the UI event that stops screen-time tracking for one conversation.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import it.quanolio.emplateshop.viper.common.event.UiEvent

sealed class ReservationDetailsEvents : UiEvent {
    data class StopScreenTrackEvent(val conversationId: Int): ReservationDetailsEvents()
}
