/*
 * Exercises LoginActivity against the stub server. It covers a one-shop login that stores the shop
 * and opens MainActivity, and a failed login followed by a keyboard-done retry that leads to the
 * shop selector. It also covers separate messages for a server error and for an unreachable host,
 * routing after detach, and the forgot-password and support actions. open builds the activity
 * through setup() and fills both fields. failedTry is the shared check that a failed attempt
 * restores the form and stores no session. A second local HttpServer answers 502 to every path,
 * and tearDown stops it if a test started one.
 */
package it.quanolio.emplateshop.viper.login

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.sun.net.httpserver.HttpServer
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys.SHOP_SELECTOR_LIST
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity
import it.quanolio.emplateshop.waitFor
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val stub = StubServerRule()
    /**
     * Set only by the failure test. tearDown stops it with no delay.
     */
    private var failing: HttpServer? = null

    @After
    fun tearDown() {
        failing?.stop(0)
    }

    /**
     * setup() runs the activity through create, start and resume before the fields are filled.
     */
    private fun open(email: String, password: String) = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.loginField).setText(email)
        findViewById<EditText>(R.id.passwordField).setText(password)
    }

    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Taps login and waits for the form to come back with its message. */
    private fun LoginActivity.failedTry(): String {
        click(R.id.loginBtn)
        val error = findViewById<TextView>(R.id.errorText)
        // The error text becoming visible marks the end of the attempt. By then the button must be
        // back, the progress bar gone and no session stored.
        waitFor { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, findViewById<View>(R.id.loginBtn).visibility)
        assertEquals(View.GONE, findViewById<View>(R.id.progressBar).visibility)
        assertNull(Auth.getSession())
        return error.text.toString()
    }

    @Test
    fun loginWithOneShopSavesItAndOpensMain() {
        val login = open("clerk@shop.test", "secret456")
        login.click(R.id.loginBtn)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // 102 is this account's one shop. -1 is the default returned when no shop id was saved.
        assertEquals(102, QuanolioShopApp.sharedPrefs.getInt(PrefKeys.SHOP_ID.name, -1))
        // The whole shop is stored as a string and is checked here only by containing its name.
        assertTrue(QuanolioShopApp.sharedPrefs.getString(PrefKeys.MANAGABLE_SHOP.name, "")!!.contains("Sportello Centro"))
        assertEquals("clerk@shop.test", Auth.currentUser()!!.email)
    }

    @Test
    fun wrongPasswordShowsInvalidCredentialsThenKeyboardDoneWithManyShopsOpensTheSelector() {
        val login = open("owner@shop.test", "wrong")
        assertEquals(login.getString(R.string.error_invalid_credentials), login.failedTry())
        login.findViewById<EditText>(R.id.passwordField).setText("secret123")
        // Done on the password field's keyboard submits the form just as the login button does.
        login.findViewById<EditText>(R.id.passwordField).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(ShopSelectorActivity::class.java.name, next.component!!.className)
        // Both shops are handed to the selector, 101 before 102.
        assertEquals(listOf(101, 102), next.getParcelableArrayListExtra<ManageableShop>(SHOP_SELECTOR_LIST.name)!!.map { it.id })
        assertEquals(1, Auth.currentUser()!!.id)
        assertEquals(-1, QuanolioShopApp.sharedPrefs.getInt(PrefKeys.SHOP_ID.name, -1)) // not chosen yet
    }

    @Test
    fun serverAndNetworkFailuresShowTheirOwnTexts() {
        // Port 0 lets the system pick a free port, read back through address.port.
        failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 502 with no body (length -1) and closes the exchange.
            createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            start()
        }
        QuanolioApi.BASE_URL = "http://localhost:${failing!!.address.port}/v9/"
        val login = open("owner@shop.test", "secret123")
        // A 502 reply maps to the server try-again text.
        assertEquals(login.getString(R.string.error_server_try_again), login.failedTry())
        failing!!.stop(0) // now nothing listens there
        // With the port closed the connection fails, giving the unknown-error text. The same
        // activity is reused, so this also shows the form recovered from the first failure.
        assertEquals(login.getString(R.string.error_unknown), login.failedTry())
    }

    @Test
    fun manyShopsAfterTheScreenIsDetachedStartNothing() {
        // attach then detach(false) leaves the routing with no screen. The test passes as long as
        // goToShopSelector then returns without throwing.
        val routing = LoginRouting().apply { attach(open("", "")); detach(false) }
        routing.goToShopSelector(listOf(ManageableShop(101, "Forno Nord", null), ManageableShop(102, "Sportello Centro", null)))
    }

    @Test
    fun forgotPasswordOpensACustomTabAndContactSupportAnEmail() {
        val login = open("", "")
        login.click(R.id.forgot_button)
        val tab = shadowOf(login).nextStartedActivity
        // The custom tab is started as an ACTION_VIEW intent that carries the custom-tabs session
        // extra.
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://api.vendor.example/password/shopuser", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        login.click(R.id.contact_support)
        val mail = shadowOf(login).nextStartedActivity
        // Support opens a SENDTO mail whose recipient and subject come from string resources.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf(login.getString(R.string.support_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(login.getString(R.string.support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
