package it.quanolio.emplateshop.analytics.event.manager

import io.reactivex.Single
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.event.Event
import it.quanolio.emplateshop.data.api.models.event.EventQueuedResponse
import it.quanolio.emplateshop.data.api.models.event.ScreenName

/**
 * Used to log events and send these events to server
 */
interface EventLogManager {

    /**
     * Cache key holding all pending events as one JSON list. Every implementation must read and
     * write this same key, or events queued in an earlier session are never found again.
     */
    companion object {
        const val EVENT_LOGS_KEY = "event_logs_key"
    }

    /**
     * Returns the currently saved event logs
     */
    fun getLogs(): MutableList<Event>

    /**
     * Clear event logs
     */
    fun clearLogs()

    /**
     * Sends the event logs to the server
     */
    fun sendLogs(): Single<EventQueuedResponse>

    /**
     * Logging an app start
     */
    fun logAppStartEvent()

    /**
     * Logs time viewing campaign
     */
    fun logCampaignEvent(campaignId: Int, campaignName: String, duration: Long)

    /**
     * Logs time viewing a screen
     */
    fun logScreenEvent(screenName: ScreenName, duration: Long)

    /**
     * Logs time viewing a conversation
     */
    fun logConversationEvent(duration: Long, conversationId: Int)

    /**
     * Logs when shop changes
     */
    fun logShopChangedEvent(shopId: Int, shopName: String)

    /**
     * Logs when a user creates a campaign
     */
    fun logCampaignCreatedEvent(campaignName: String, campaignId: Int)

    /**
     * Logs when a user deletes a campaign
     */
    fun logCampaignDeletedEvent(campaignId: Int, campaignName: String)

    /**
     * Logs when a user updates reminder settings
     */
    fun logUpdatedReminderSettings()

    /**
     * Logs when a user clicks the contact support button
     */
    fun logContactSupportClicked()

    /**
     * Logs when a user clicks on the log out button
     */
    fun logClickedLogOut()

    /**
     * Logs when a user clicks the create prize button
     */
    fun logClickedCreatePrize()

    /**
     * Logs when a user edits a campaign
     */
    fun logEditedCampaign(campaign: Campaign)

    /**
     * Logs when a campaign is approved
     */
    fun logApprovedCampaign(campaign: Campaign)
}
