/*
 * Keeps an in-memory list of analytics events that mirrors a JSON copy in the cache, and posts
 * that list to the server on request. Every log method builds an Event from its action, a fixed
 * software version, and device and session details read from the info provider at call time. It
 * then hands the Event to logEvent, which appends it and rewrites the whole cached JSON. The list
 * is loaded from the cache on first use, so queued events survive restarts until clearLogs empties
 * both the list and the stored copy.
 */
package it.quanolio.emplateshop.analytics.event.manager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import it.quanolio.emplateshop.analytics.event.info.IInfoProvider
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.event.Event
import it.quanolio.emplateshop.data.api.models.event.EventQueuedResponse
import it.quanolio.emplateshop.data.api.models.event.EventType
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.manager.cache.CacheManager
import timber.log.Timber
import java.util.Date

class EventLogManagerProvider(
        private val cacheManager: CacheManager,
        private val gson: Gson,
        private val api: QuanolioApi,
        private val infoProvider: IInfoProvider
) : EventLogManager {

    /**
     * The event logs stored
     */
    private val events by lazy { getLogs() }

    /**
     * The one and only way events should be logged
     */
    private fun logEvent(event: Event) {
        // The event is added before serialising, so the saved JSON always includes it. The first
        // call here also triggers the lazy load of previously cached events, so they are kept
        // rather than overwritten.
        events.add(event)
        Timber.d("event: $event")

        // The whole list is rewritten each time rather than appended to, so the stored copy is a
        // full snapshot. With 50 queued events, logging one more serialises all 51.
        val eventsJson = gson.toJson(events)
        cacheManager.saveString(eventsJson, EventLogManager.EVENT_LOGS_KEY)
    }

    override fun getLogs(): MutableList<Event> {
        // This reads the cache on every call, so a caller outside this class gets a new list
        // detached from the in-memory one. Later additions to that in-memory list do not show up
        // in the returned copy.
        val jsonEvents = cacheManager.getString(EventLogManager.EVENT_LOGS_KEY)
        if (jsonEvents != null) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Event objects instead of generic maps.
            val typeToken = object : TypeToken<MutableList<Event>>() {}.type
            // The elvis fallback turns a null Gson result into an empty list. This covers the
            // empty string that clearLogs stores.
            return gson.fromJson<MutableList<Event>>(jsonEvents, typeToken) ?: mutableListOf()
        }

        // Nothing stored under the key also yields an empty, mutable list, so the lazy events list
        // can always be added to.
        return mutableListOf()
    }

    override fun clearLogs() {
        Timber.d("Clearing event logs")

        // Both the in-memory list and the stored JSON are emptied. Clearing only the list would
        // let the old events load back at the next start. Clearing only the cache would let the
        // next logEvent write them back.
        events.clear()
        cacheManager.saveString("", EventLogManager.EVENT_LOGS_KEY)
    }

    /**
     * If no event was logged yet, this first access loads cached events through the lazy list, so
     * events queued in earlier runs are posted too.
     */
    override fun sendLogs(): Single<EventQueuedResponse> {
        // Posting does not clear anything. Callers must call clearLogs after a successful
        // response, or the same events are sent again next time. The client is fetched now, so it
        // carries the current session.
        return Api.quanolioApi.postEvents(events)
    }

    override fun logAppStartEvent() {
        // Device and session fields are queried at each call, so notification permission and login
        // state reflect the moment of the event. softwareVersion is the same fixed string in every
        // log method.
        val event = Event(
                action = EventType.ES_APP_START,
                timestamp = Date(),
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn()
        )
        logEvent(event)
    }

    override fun logCampaignEvent(campaignId: Int, campaignName: String, duration: Long) {
        // Viewing a campaign is recorded as a screen view, told apart by screenName CAMPAIGN plus
        // the campaign id and name.
        val event = Event(
                action = EventType.ES_VIEWED_SCREEN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                duration = duration,
                loggedIn = infoProvider.isLoggedIn(),
                campaignId = campaignId,
                campaignName = campaignName,
                screenName = ScreenName.CAMPAIGN,
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logScreenEvent(screenName: ScreenName, duration: Long) {
        // Only the given screen and duration are added to the common device and session fields.
        val event = Event(
                action = EventType.ES_VIEWED_SCREEN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                duration = duration,
                loggedIn = infoProvider.isLoggedIn(),
                screenName = screenName
        )
        logEvent(event)
    }

    /**
     * Takes the duration before the conversation id, the opposite order to logCampaignEvent, where
     * the id comes first and the duration last.
     */
    override fun logConversationEvent(duration: Long, conversationId: Int) {
        val event = Event(
                action = EventType.ES_VIEWED_SCREEN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                duration = duration,
                loggedIn = infoProvider.isLoggedIn(),
                screenName = ScreenName.CONVERSATION,
                conversationId = conversationId,
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logShopChangedEvent(shopId: Int, shopName: String) {
        // A shop change carries the given shop id and name but no duration.
        val event = Event(
                action = EventType.ES_CHANGED_SHOP,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date(),
                shopId = shopId,
                shopName = shopName)
        logEvent(event)
    }

    override fun logCampaignCreatedEvent(campaignName: String, campaignId: Int) {
        // Takes the name before the id, while logCampaignDeletedEvent takes the id first. The
        // differing types keep a swapped call from compiling.
        val event = Event(
                action = EventType.ES_CREATED_CAMPAIGN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date(),
                campaignName = campaignName,
                campaignId = campaignId
        )
        logEvent(event)
    }

    override fun logCampaignDeletedEvent(campaignId: Int, campaignName: String) {
        val event = Event(
                action = EventType.ES_CAMPAIGN_DELETED,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date(),
                campaignId = campaignId,
                campaignName = campaignName
        )
        logEvent(event)
    }

    override fun logUpdatedReminderSettings() {
        // Settings and click events carry only the action plus the common fields, with no ids,
        // names or duration.
        val event = Event(
                action = EventType.ES_UPDATED_REMINDER_SETTINGS,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logContactSupportClicked() {
        val event = Event(
                action = EventType.ES_CLICKED_CONTACT_SUPPORT,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logClickedCreatePrize() {
        val event = Event(
                action = EventType.ES_CLICKED_CREATE_PRIZE,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logClickedLogOut() {
        val event = Event(
                action = EventType.ES_CLICKED_LOG_OUT,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date()
        )
        logEvent(event)
    }

    override fun logEditedCampaign(campaign: Campaign) {
        // Only campaign.id is taken from the campaign. Its name is not recorded, unlike in the
        // created and deleted events.
        val event = Event(
                action = EventType.ES_EDITED_CAMPAIGN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date(),
                campaignId = campaign.id
        )
        logEvent(event)
    }

    override fun logApprovedCampaign(campaign: Campaign) {
        // Has the same shape as logEditedCampaign and differs only in the action type.
        val event = Event(
                action = EventType.ES_APPROVED_CAMPAIGN,
                softwareVersion = "2021.01",
                osVersion = infoProvider.getOsVersion(),
                deviceName = infoProvider.getDeviceName(),
                notificationsAllowed = infoProvider.notificationsAllowed(),
                loggedIn = infoProvider.isLoggedIn(),
                timestamp = Date(),
                campaignId = campaign.id
        )
        logEvent(event)
    }

}
