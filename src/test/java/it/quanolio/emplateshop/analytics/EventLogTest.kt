/*
 * Tests the analytics event log against the stub server: interactors and screens log into the
 * EventLogManager held by Koin, sendLogs posts the queue, and the server's events() shows what
 * arrived. setUp binds an ITimeProvider that reads the now field, so a test moves the clock by
 * adding to now and durations come out exact. Each test signs in; the queue already starts with an
 * ES_APP_START event logged while signed out.
 */
package it.quanolio.emplateshop.analytics

import android.app.NotificationManager
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.manager.EventLogManagerProvider
import it.quanolio.emplateshop.analytics.event.time.provider.ITimeProvider
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.event.EventType.*
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.waitFor
import it.quanolio.emplateshop.viper.main.createEdit.CampaignInteractor
import it.quanolio.emplateshop.viper.main.overview.CampaignsInteractor
import it.quanolio.emplateshop.viper.main.overview.lists.TabType
import it.quanolio.emplateshop.viper.main.reservation.ReservationInteractor
import it.quanolio.emplateshop.viper.main.reservation.details.ReservationDetailsInteractor
import it.quanolio.emplateshop.viper.main.settings.SettingsInteractor
import it.quanolio.emplateshop.viper.main.settings.reminder.ReminderInteractor
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorInteractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class EventLogTest {
    @get:Rule val stub = StubServerRule()
    private var now = 1_000_000L

    @Before
    fun setUp() {
        // the trackers read this clock instead of the wall clock
        loadKoinModules(module { single<ITimeProvider> { object : ITimeProvider { override val currentTimeInMillis get() = now } } })
    }

    private val manager get() = GlobalContext.get().get<EventLogManager>()

    /**
     * Sends the queue and blocks until done, then returns the server's record of received events;
     * the send result itself is ignored.
     */
    private fun sent() = manager.sendLogs().blockingGet().let { stub.server.events() }

    @Test
    fun eventsLoggedByTheScreensReachTheServerWithDeviceAndAppFields() {
        // Build values and the notification setting are set before any event below is logged or
        // sent.
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("X1")
        ShadowBuild.setVersionRelease("15")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        signIn()
        val campaign = Campaign(id = 10, name = "Croissant morning deal")
        CampaignInteractor().apply { logCampaignCreatedEvent("Pane", 30); logEditedCampaign(campaign); logApprovedCampaign(campaign) }
        CampaignsInteractor().trackDeletedCampaignEvent(11, "Focaccia")
        ShopSelectorInteractor().logShopChangedEvent(102, "Sportello Centro")
        ReminderInteractor().logUpdatedReminderSettings()
        SettingsInteractor().apply { logContactSupportClicked(); logClickedCreatePrize(); logClickedLogOut() }

        val events = sent()
        // Events arrive in the order they were logged, after the app start.
        assertEquals(listOf(ES_APP_START, ES_CREATED_CAMPAIGN, ES_EDITED_CAMPAIGN, ES_APPROVED_CAMPAIGN, ES_CAMPAIGN_DELETED,
                ES_CHANGED_SHOP, ES_UPDATED_REMINDER_SETTINGS, ES_CLICKED_CONTACT_SUPPORT, ES_CLICKED_CREATE_PRIZE,
                ES_CLICKED_LOG_OUT).map { it.name }, events.map { it["type"] })
        assertEquals(false, events[0]["logged_in"]) // the app started signed out
        events.forEach {
            assertEquals("ANDROID", it["platform"])
            assertEquals("2021.01", it["app_version"])
            assertTrue(it["timestamp"].toString(), it["timestamp"].toString().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}")))
        }
        // Skips the app start; every later event was logged signed in.
        events.drop(1).forEach {
            assertEquals(true, it["logged_in"])
            assertEquals("15", it["os_version"])
            // Manufacturer is upper-cased and joined to the model by a space: Maker and X1 give
            // MAKER X1.
            assertEquals("MAKER X1", it["device_name"])
            assertEquals(false, it["notifications_allowed"])
            // None of these is a screen view, so no screen is set.
            assertEquals(null, it["screen"])
        }
        fun fields(i: Int, vararg keys: String) = keys.map { events[i][it] }
        // Ids compare as Long values; the created-campaign event takes its name and id from the
        // two arguments.
        assertEquals(listOf(30L, "Pane"), fields(1, "campaign_id", "campaign_name"))
        // Edited and approved events carry the id 10 but no name, though the Campaign has one.
        assertEquals(listOf(10L, null), fields(2, "campaign_id", "campaign_name"))
        assertEquals(listOf(10L, null), fields(3, "campaign_id", "campaign_name"))
        assertEquals(listOf(11L, "Focaccia"), fields(4, "campaign_id", "campaign_name"))
        assertEquals(listOf(102L, "Sportello Centro"), fields(5, "shop_id", "shop_name"))
    }

    @Test
    fun screenTimeIsMeasuredInWholeSecondsPerScreen() {
        signIn()
        val overview = CampaignsInteractor()
        // One interactor keeps a start per screen, so the tabs can overlap and stop in any order.
        overview.startScreenTracking(TabType.ACTIVE)
        now += 10_000
        overview.startScreenTracking(TabType.UPCOMING)
        // ACTIVE now totals 30_999 ms, reported as 30: durations drop the remainder rather than
        // round.
        now += 20_999
        overview.stopScreenTracking(ScreenName.OVERVIEW_ACTIVE)
        overview.startScreenTracking(TabType.EXPIRED)
        now += 5_000
        // UPCOMING ran from +10_000 to +35_999, so 25_999 ms gives 25.
        overview.stopScreenTracking(ScreenName.OVERVIEW_UPCOMING)
        overview.stopScreenTracking(ScreenName.OVERVIEW_EXPIRED)
        // Settings and conversations overlap and each counts from its own start: 3 s for
        // conversations, 3 + 62 = 65 s for settings.
        val settings = SettingsInteractor().apply { startScreenTracking() }
        val conversations = ReservationInteractor().apply { startScreenTracking() }
        now += 3_000
        conversations.stopScreenTracking(ScreenName.CONVERSATIONS)
        now += 62_000
        settings.stopScreenTracking(ScreenName.SETTINGS)
        // The argument 4 comes back as conversation_id, and the campaign screen below sends 10 as
        // campaign_id.
        ReservationDetailsInteractor().apply { startScreenTracking(); now += 7_000; stopScreenTracking(4) }
        CampaignInteractor().apply { startScreenTracking(); now += 12_000; stopScreenTracking("Croissant morning deal", 10) }

        val views = sent().drop(1)
        assertTrue(views.all { it["type"] == ES_VIEWED_SCREEN.name })
        // Rows are screen, whole seconds, conversation or campaign id, and campaign name, in the
        // order the screens were stopped.
        assertEquals(listOf(
                listOf("OVERVIEW_ACTIVE", 30L, null, null), listOf("OVERVIEW_UPCOMING", 25L, null, null),
                listOf("OVERVIEW_EXPIRED", 5L, null, null), listOf("CONVERSATIONS", 3L, null, null),
                listOf("SETTINGS", 65L, null, null), listOf("CONVERSATION", 7L, 4L, null),
                listOf("CAMPAIGN", 12L, 10L, "Croissant morning deal")),
                views.map { listOf(it["screen"], it["duration"], it["conversation_id"] ?: it["campaign_id"], it["campaign_name"]) })
    }

    @Test
    fun aTabLogsTheTimeItWasShownWhenLeft() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        tabs.selectedItemId = R.id.tab_settings
        // Waiting for user_shop to appear means the settings screen is showing before the clock
        // moves.
        waitFor { main.findViewById<View>(R.id.user_shop) != null }
        now += 4_000
        tabs.selectedItemId = R.id.tab_campaigns
        waitFor { main.findViewById<View>(R.id.user_shop) == null }
        // Only SETTINGS views are checked; events from the campaigns tab do not affect the result.
        assertEquals(listOf(4L), sent().filter { it["screen"] == "SETTINGS" }.map { it["duration"] })
    }

    @Test
    fun theQueueIsKeptInPrefsForTheNextStartUntilCleared() {
        signIn()
        manager.logContactSupportClicked()
        // Logging writes the queue into shared preferences under event_logs_key right away.
        assertTrue(QuanolioShopApp.sharedPrefs.getString("event_logs_key", "")!!.contains("ES_CLICKED_CONTACT_SUPPORT"))
        // what the next start of the app builds over the same prefs
        val koin = GlobalContext.get()
        // A fresh manager over the same Koin objects and prefs, as a later start of the app would
        // build; each call makes a new one.
        fun restarted() = EventLogManagerProvider(koin.get(), koin.get(), Api.quanolioApi, koin.get())
        val next = restarted()
        // The restored queue has the earlier app start and the click, and building a manager adds
        // no app start of its own.
        assertEquals(listOf(ES_APP_START, ES_CLICKED_CONTACT_SUPPORT), next.getLogs().map { it.action })
        next.logClickedCreatePrize()
        next.sendLogs().blockingGet()
        assertEquals(listOf(ES_APP_START, ES_CLICKED_CONTACT_SUPPORT, ES_CLICKED_CREATE_PRIZE).map { it.name },
                stub.server.events().map { it["type"] })

        // Clearing also empties the stored queue, so a manager built after it starts with nothing.
        next.clearLogs()
        assertEquals(emptyList<Any>(), restarted().getLogs())
        next.logClickedLogOut()
        // Events logged after clearing are stored again, and a new manager sees only those.
        assertEquals(listOf(ES_CLICKED_LOG_OUT), restarted().getLogs().map { it.action })
    }
}
