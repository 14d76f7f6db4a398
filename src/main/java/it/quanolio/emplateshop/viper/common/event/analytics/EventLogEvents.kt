/*
 * Defines UI events for screen tracking: a start marker, and a stop event that carries the screen
 * name.
 */
package it.quanolio.emplateshop.viper.common.event.analytics

import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.viper.common.event.UiEvent

sealed class EventLogEvents : UiEvent{
    object StartScreenTrackEvent : EventLogEvents()
    data class StopScreenTrackEvent(val screenName: ScreenName) : EventLogEvents()
}
