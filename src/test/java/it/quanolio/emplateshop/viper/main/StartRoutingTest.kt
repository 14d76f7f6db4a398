/*
 * Tests what MainActivity does at start with leftover or ended credentials. An old JSON store in
 * the files dir is migrated and its legacy token swapped for a session. A 5xx during the swap
 * offers a retry, and a 400 logs out to login with a signed-out message. A 401 on a live session
 * restarts MainActivity in a new task, which then routes to login. migrationAnswers plants a
 * legacy token and points the API at a local server that returns one fixed status. The retry test
 * later points BASE_URL back at the stub.
 */
package it.quanolio.emplateshop.viper.main

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys.AUTH_ERROR
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.models.Token
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.data.local.settings.Weekday
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.TestQuanolioShopApp
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.overview.CampaignsFragment
import it.quanolio.emplateshop.waitFor
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The old NativeScript app's store, as an update finds it in the files dir before the app starts. */
class LegacyStoreApp : TestQuanolioShopApp() {
    override fun onCreate() {
        // Written before super.onCreate, because the migration runs during the application's
        // startup and must find the file there.
        File(filesDir, "localStorage.db").writeText("""{"user_email":"owner@shop.test","user_password":"secret123",
            "user_token":{"content":"legacy-jwt-1","expires":"2021-12-31"},"onboarding_finish_key":true,
            "reminder_settings":{"weekDay":4,"timeOfDay":"18:30","disabled":false},
            "local_user_key":{"id":1,"email":"owner@shop.test","shop":{"id":101,"name":"Forno Nord","organization":{"id":7,"name":"Mall"}}}}""")
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {
    @get:Rule val stub = StubServerRule()
    private var failing: HttpServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        failing?.stop(0)
    }

    /**
     * nextStartedActivity removes what it returns, so the sequence ends at the first null and each
     * call sees only starts since the previous one.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun startMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun showsCampaigns(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is CampaignsFragment

    /** Points the legacy-token migration at a server that answers every request with [status]. */
    private fun migrationAnswers(status: Int) {
        // Plants only the legacy token with no session, the state the migration starts from.
        Auth.useNewToken(Token("legacy-jwt-1", "2021-12-31"))
        failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
        }
        QuanolioApi.BASE_URL = "http://localhost:${failing!!.address.port}/v9/"
        // Called after every BASE_URL change in this class, so the client is rebuilt with the new
        // address.
        Api.rebuildHttpClient()
    }

    @Test
    @Config(application = LegacyStoreApp::class)
    fun oldAppStoreIsMigratedAtStartAndItsTokenSwappedForASession() {
        // The file is gone before any activity starts, so the migration ran inside the
        // application's onCreate.
        assertFalse(File(app.filesDir, "localStorage.db").exists())
        assertEquals("legacy-jwt-1", Auth.getToken())
        assertEquals("owner@shop.test", Auth.currentUser()!!.email)
        // The store's weekDay 4 is read back as Weekday.FRIDAY.
        assertEquals(listOf(Weekday.FRIDAY), Reminders.getReminders().weekdays)

        val main = startMain()
        waitFor { Auth.getSession() != null && showsCampaigns(main) }
        // Once the session exists, the legacy token is cleared.
        assertNull(Auth.getToken())
        assertEquals(1, Api.quanolioShopApi.getMe().blockingGet().id) // the new session is live
        // Nothing else was started, so the user stays on MainActivity.
        assertTrue(started().isEmpty())
    }

    @Test
    fun migrationServerErrorOffersARetryThatSignsIn() {
        // A 503 is a server error, for which start shows a retry dialog instead of logging out.
        migrationAnswers(503)
        val main = startMain()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.error_connection_try_again), shadowOf(dialog).message.toString())
        assertEquals("legacy-jwt-1", Auth.getToken()) // kept for the retry
        assertNull(Auth.getSession())

        // The client is pointed at the stub before retry is pressed, so the second attempt
        // succeeds.
        QuanolioApi.BASE_URL = "http://localhost:${stub.server.port()}/v9/"
        Api.rebuildHttpClient()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { Auth.getSession() != null && showsCampaigns(main) }
        assertNull(Auth.getToken())
        assertTrue(started().isEmpty())
    }

    @Test
    fun rejectedLegacyTokenLogsOutAndLoginShowsTheSignedOutText() {
        migrationAnswers(400)
        val main = startMain()
        waitFor { main.isFinishing }
        // single() fails if MainActivity started anything besides login.
        val toLogin = started().single()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        assertNull(Auth.getToken())

        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // The text comes from the intent MainActivity passed on, and it shows at once with no
        // login attempt.
        assertEquals(app.getString(R.string.error_signed_out), login.findViewById<TextView>(R.id.errorText).text.toString())
        assertTrue(login.findViewById<TextView>(R.id.errorText).isShown)
    }

    @Test
    fun a401LogsOutAndReturnsToLoginThroughMain() {
        signIn()
        Api.quanolioApi.logout().blockingGet() // the session ends on the server
        startMain()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val restart = started().first()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking the flags with both bits checks that both are set, whatever other flags the
        // intent carries.
        assertEquals(flags, restart.flags and flags)
        // The local session and user are both cleared once the restart is recorded.
        assertNull(Auth.getSession())
        assertNull(Auth.currentUser())

        // The restarted MainActivity has no session and finishes at once.
        assertTrue(startMain(restart).isFinishing)
        // last picks the most recent login start. This logout passes no AUTH_ERROR extra, unlike
        // the rejected-token case that shows the signed-out text.
        val toLogin = started().last { it.component!!.className == LoginActivity::class.java.name }
        assertFalse(toLogin.hasExtra(AUTH_ERROR.name))
    }
}
