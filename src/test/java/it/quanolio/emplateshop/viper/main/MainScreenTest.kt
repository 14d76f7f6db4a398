/*
 * Covers MainActivity after signing in against the stub server. It checks loading the user and
 * campaign categories, the open-conversations badge and tab switching, and the return to login
 * after the session ended on the server. It also checks a bottom menu without the reservations tab
 * for a shop lacking click and collect, and the consent dialog's three buttons. The helpers read
 * the fragment placed in main_fragment_container and the badge text, which is null until the badge
 * view exists. Most checks sit inside waitFor because the screen fills in after setup() returns.
 */
package it.quanolio.emplateshop.viper.main

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.quanolio.emplateshop.*
import it.quanolio.emplateshop.data.*
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.viper.main.overview.CampaignsFragment
import it.quanolio.emplateshop.viper.main.reservation.QuanolioWebActivity
import it.quanolio.emplateshop.viper.main.reservation.ReservationFragment
import it.quanolio.emplateshop.viper.main.settings.SettingsFragment
import org.junit.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val stub = StubServerRule()

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The fragment currently in the container tells which tab is shown.
     */
    private fun shownFragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Null while the badge view is absent from the navigation bar, so waiting for non-null also
     * waits for the badge to appear.
     */
    private fun badgeText(main: MainActivity) =
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.notificationsBadgeTextView)?.text?.toString()

    @Test
    fun afterLoginLoadsUserAndCategoriesAndSwitchesTabsWithOpenConversationsBadge() {
        signIn() // owner, shop 101 with click & collect
        // The stored user's id is set to -1, so the later check for id 1 shows that MainActivity
        // replaced it.
        Auth.setUser(Auth.currentUser()!!.copy(id = -1))
        val main = startMain()
        // Waits on both conditions so none of the assertions below race either load.
        waitFor { badgeText(main) != null && CampaignCategories.selectedCategoriesIds.isNotEmpty() }
        assertEquals(1, Auth.currentUser()!!.id) // GET me stored the user
        assertEquals(6, CampaignCategories.categories.size)
        assertEquals(setOf(3), CampaignCategories.selectedCategoriesIds) // the shop's "Food"
        assertEquals("3", badgeText(main)) // open conversations 1-3
        waitFor { shownFragment(main) is CampaignsFragment }

        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.findViewById<View>(R.id.tab_reservation).performClick()
        waitFor { shownFragment(main) is ReservationFragment }
        // The create-campaign button is hidden on the reservations tab. It is clicked only after
        // returning to the campaigns tab.
        assertFalse(main.findViewById<View>(R.id.fab_create_campaign).isShown)
        nav.findViewById<View>(R.id.tab_settings).performClick()
        waitFor { shownFragment(main) is SettingsFragment }
        nav.findViewById<View>(R.id.tab_campaigns).performClick()
        waitFor { shownFragment(main) is CampaignsFragment }

        main.findViewById<View>(R.id.fab_create_campaign).performClick()
        // The start is recorded after the click, so the test waits for it before popping it.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(CreateEditCampaignActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun endedSessionGoesBackToLogin() {
        signIn()
        // Only the server's session ends. The app still holds it locally when MainActivity starts.
        Api.quanolioApi.logout().blockingGet()
        startMain()
        val app = RuntimeEnvironment.getApplication()
        // The restart is recorded on the application, not on the activity, so the application's
        // shadow is read.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertNull(Auth.getSession())
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // MainActivity rebuilt from the restart intent has no session and sends the user straight
        // to login.
        val again = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun shopWithoutClickAndCollectHasNoReservationsTab() {
        signIn("clerk@shop.test", "secret456")
        val main = startMain()
        val menu = main.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        // This account's shop lacks click and collect, so the reservations item is removed and two
        // items remain.
        assertNull(menu.findItem(R.id.tab_reservation))
        assertEquals(2, menu.size())
    }

    @Test
    fun consentDialogReadsTermsDeclinesToLoginAndAcceptsToServer() {
        signIn()
        val main = startMain()
        // The same dialog object is used for all three button checks below.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Neutral opens the terms page in QuanolioWebActivity, and the same dialog is clicked
        // again afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val terms = shadowOf(main).nextStartedActivity
        assertEquals(QuanolioWebActivity::class.java.name, terms.component!!.className)
        assertEquals("https://storefront.example/shop-admin/pages/eula/7", terms.getStringExtra(IntentKeys.WEB_ACTIVITY_URL_TAG.name))

        // Negative declines: MainActivity starts login, finishes and clears the session.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertNull(Auth.getSession())

        signIn()
        val again = startMain()
        // !== excludes the declined dialog, so the wait ends only on the one this new MainActivity
        // shows.
        waitFor { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog() is AlertDialog }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        // getMe is read again until should_consent turns false, showing that acceptance reached
        // the server.
        waitFor { !Api.quanolioShopApi.getMe().blockingGet().should_consent }
        // Unlike declining, accepting keeps the main screen open.
        assertFalse(again.isFinishing)
    }
}
