/*
 * UI events from the campaign overview: a screen-track event for a tab, a deletion track event
 * with campaign id and name, and a subtitle click.
 */
package it.quanolio.emplateshop.viper.main.overview.events

import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

sealed class CampaignEvents : UiEvent {
    data class StartScreenTrackEvent(val tab: TabType) : CampaignEvents()
    data class CampaignDeletedTrackEvent(
        val campaignId: Int,
        val campaignName: String
    ) : CampaignEvents()

    object SubtitleClicked : CampaignEvents()
}
