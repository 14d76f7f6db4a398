/*
 * Exercises the settings tab of the main activity against a stub server. It checks the user
 * details the tab shows and the screens and mail intents its rows start. It also covers a single
 * shop, an empty prize address, a missing user, a rebuilt view, and log out with the server up or
 * down. Each test signs in through a shared helper and opens the tab with openSettings. It then
 * reads views or started intents through the small MainActivity extensions below.
 */
package it.quanolio.emplateshop.viper.main.settings

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.quanolio.emplateshop.*
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.local.settings.*
import it.quanolio.emplateshop.notifications.ReminderPlanner
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.settings.options.OptionsManagementActivity
import it.quanolio.emplateshop.viper.main.settings.reminder.ReminderActivity
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Gives the tests the stub server, used below to read logged events and to stop it.
     */
    @get:Rule val stub = StubServerRule()

    private fun openSettings() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_settings
        // The subtitle fills in only once the tab has loaded the user, so no test reads the tab
        // before that text appears.
        waitFor { it.get().findViewById<TextView>(R.id.expanded_subtitle)?.text?.isNotEmpty() == true }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** Clicks [id]; the intent the screen started. */
    private fun MainActivity.clickOpens(id: Int): Intent {
        findViewById<View>(id).performClick()
        var started: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns from its queue. As long
        // as every started intent is consumed, each click in a test gets its own intent.
        waitFor { shadowOf(this).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun MainActivity.screenOf(id: Int) = clickOpens(id).component!!.className

    private fun MainActivity.mailTo(id: Int) = clickOpens(id).run {
        // Action and data are compared as one pair so a failure shows both. The data must be
        // exactly "mailto:", with the address carried in an extra.
        assertEquals(Intent.ACTION_SENDTO to "mailto:", action to data.toString())
        // single() fails unless there is exactly one recipient; the result pairs that address with
        // the mail body.
        getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single() to getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun settingsTabShowsTheUserAndOpensItsScreensAndMails() {
        signIn() // owner: two shops, Forno Nord with click & collect
        val main = openSettings().get()
        // The six texts are joined with "|" and compared at once, so one mismatch reveals every
        // field. For example, the reminders row reads "Disabled" because no weekdays are stored
        // yet.
        assertEquals("Forno Nord|Galleria Quanolio|owner@shop.test|130 followers, 40 active|Disabled|Forno Nord / Galleria Quanolio",
            listOf(R.id.user_shop, R.id.user_mall, R.id.user_email, R.id.followers_active, R.id.reminders_description, R.id.expanded_subtitle)
                .joinToString("|") { main.text(it) })
        assertEquals(View.VISIBLE, main.visibility(R.id.cnc_container))
        // more than one shop: the chooser shows the current one
        waitFor { main.visibility(R.id.chose_shop_to_manage) == View.VISIBLE }
        assertEquals("Forno Nord", main.text(R.id.shop_name))

        assertEquals(ShopSelectorActivity::class.java.name, main.screenOf(R.id.chose_shop_to_manage))
        assertEquals(ReminderActivity::class.java.name, main.screenOf(R.id.reminders_wrapper))
        assertEquals(OptionsManagementActivity::class.java.name, main.screenOf(R.id.manage_parameter_options))
        val (supportTo, supportText) = main.mailTo(R.id.contact_support)
        assertEquals("support@galleria.test", supportTo)
        assertTrue(supportText.contains("Shop: Forno Nord"))
        val (prizeTo, prizeText) = main.mailTo(R.id.create_prize)
        assertEquals("prizes@galleria.test", prizeTo)
        assertTrue(prizeText.contains("owner@shop.test"))
    }

    @Test
    fun oneShopWithoutClickAndCollectHidesChooserAndCncAndPrizeMailFallsBack() {
        signIn("clerk@shop.test", "secret456")
        // Clears the organization's prize address on the stored user; it is a lambda because it
        // has to run twice.
        val noPrizeEmail = {
            val user = Auth.currentUser()!!
            Auth.setUser(user.copy(shop = user.shop.copy(organization = user.shop.organization.copy(prizeEmail = ""))))
        }
        noPrizeEmail()
        val controller = openSettings()
        val main = controller.get()
        // The flag appears once the tab has worked out how many shops the user has. The hidden
        // chooser and click-and-collect views are checked only after that.
        waitFor { QuanolioShopApp.sharedPrefs.contains(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name) }
        assertEquals(View.GONE, main.visibility(R.id.chose_shop_to_manage))
        assertEquals(View.GONE, main.visibility(R.id.cnc_container))
        // the main screen fetches the user once at start: blank the address again after that
        waitFor { Auth.currentUser()!!.shop.organization.prizeEmail.isNotEmpty() }
        noPrizeEmail()
        // With the prize address empty, the prize row mails the support address instead.
        assertEquals("support@mail.example", main.mailTo(R.id.create_prize).first)

        // the reminder description is read again when the tab resumes
        Reminders.setReminders(ReminderSettings(Date(), listOf(Weekday.MONDAY, Weekday.FRIDAY)))
        // Pausing and resuming makes the tab read the stored reminders again. The text should
        // start with "Monday, Friday at ", followed by a time that is not asserted.
        controller.pause().resume()
        waitFor { main.text(R.id.reminders_description).startsWith("Monday, Friday at ") }
    }

    @Test
    fun aRecreatedViewStillAnswersItsClicks() {
        signIn()
        val main = openSettings().get()
        val settings = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        // Detaching and reattaching the fragment destroys and rebuilds its view, so the click
        // below shows that listeners are set on the new view too.
        main.supportFragmentManager.beginTransaction().detach(settings).commitNow()
        main.supportFragmentManager.beginTransaction().attach(settings).commitNow()
        assertEquals(ReminderActivity::class.java.name, main.screenOf(R.id.reminders_wrapper))
    }

    @Test
    fun createPrizeWithoutAUserDoesNothingAndLaterClicksStillWork() {
        signIn()
        val main = openSettings().get()
        val user = Auth.currentUser()!!
        // With the stored user removed, the prize click must start nothing. Restoring the user
        // afterwards shows the row still works after that no-op.
        QuanolioShopApp.sharedPrefs.edit().remove(PrefKeys.USER.name).commit()
        main.findViewById<View>(R.id.create_prize).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        Auth.setUser(user)
        assertEquals("prizes@galleria.test", main.mailTo(R.id.create_prize).first)
    }

    @Test
    fun logOutSendsEventsEndsTheSessionClearsDataAndOpensLogin() {
        signIn()
        // Kept so the server can be asked, after log out, whether it still accepts this session.
        val session = Auth.getSession()!!
        Reminders.setReminders(ReminderSettings(Date(), listOf(Weekday.MONDAY)))
        val main = openSettings().get()
        assertEquals(LoginActivity::class.java.name, main.screenOf(R.id.log_out))
        assertTrue(main.isFinishing)
        val receiver = ComponentName(main, ReminderPlanner::class.java)
        // Log out finishes asynchronously, so wait until the session is gone and the reminder
        // receiver is disabled.
        waitFor { Auth.getSession() == null && main.packageManager.getComponentEnabledSetting(receiver) == COMPONENT_ENABLED_STATE_DISABLED }
        assertNull(Auth.currentUser())
        assertTrue(Reminders.getReminders().weekdays.isEmpty())
        assertTrue(stub.server.events().any { it.toString().contains("ES_CLICKED_LOG_OUT") })
        // the server ended the session
        val me = Request.Builder().url("http://localhost:${stub.server.port()}/shop-admin/v6/me").header("Authorization", "Bearer $session").build()
        // A 401 for the old bearer token shows the session ended on the server as well, not only
        // on the device.
        assertEquals(401, OkHttpClient().newCall(me).execute().use { it.code })
    }

    @Test
    fun logOutWithTheServerDownStillClearsDataAndOpensLogin() {
        signIn()
        val main = openSettings().get()
        // With the server stopped, log out must still open login and clear the local session and
        // user.
        stub.server.stop()
        assertEquals(LoginActivity::class.java.name, main.screenOf(R.id.log_out))
        waitFor { Auth.getSession() == null && Auth.currentUser() == null }
    }
}
