/*
 * Tests the shop selector, opened from login or with no intent, against the stub server. The HTTP
 * client is set to fail any call made on the main thread. Picking a shop stores its id and the
 * shop, fetches the user again for it, drops cached categories and parameters, and opens main.
 * When that fetch fails, the previous shop stays. open() waits for the two rows and lays them out,
 * and pick() clicks one and checks that main was started.
 */
package it.quanolio.emplateshop.viper.shop_selector

import android.content.Intent
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopSelectorTest {
    @get:Rule val stub = StubServerRule()
    /**
     * A getter, so each use reads the app's current preferences rather than ones captured when the
     * test was built.
     */
    private val prefs get() = QuanolioShopApp.sharedPrefs

    /** The app's calls fail on the main thread, as StrictMode makes them fail on a device. */
    private fun noNetworkOnMainThread() {
        Api.rebuildHttpClient()
        // An application interceptor runs on the thread that executes the call. This one throws
        // for any request executed on the main looper and passes the rest on.
        Api.client = Api.client!!.newBuilder().addInterceptor {
            if (Looper.myLooper() == Looper.getMainLooper()) throw NetworkOnMainThreadException()
            it.proceed(it.request())
        }.build()
    }

    /** Opens the selector, waits for its two rows and returns their shop names. */
    private fun open(intent: Intent?): Pair<ShopSelectorActivity, List<String>> {
        val selector = Robolectric.buildActivity(ShopSelectorActivity::class.java, intent).setup().visible().get()
        val recycler = selector.findViewById<RecyclerView>(R.id.recycler)
        waitFor { recycler.adapter!!.itemCount == 2 }
        // Laid out by hand so view holders exist for positions 0 and 1; until then
        // findViewHolderForAdapterPosition gives null.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return selector to (0..1).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.shop_name).text.toString() }
    }

    private fun ShopSelectorActivity.pick(position: Int) {
        findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun fromLoginAPickSavesTheShopRefreshesTheUserClearsCachesAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginField).setText("owner@shop.test")
        login.findViewById<EditText>(R.id.passwordField).setText("secret123")
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitFor { login.isFinishing }
        val caches = listOf(PrefKeys.POST_CATEGORIES, PrefKeys.POST_CATEGORIES_IDS, PrefKeys.PARAMETERS, PrefKeys.PARAMETERS_OPTIONS)
        // The caches are filled with "[]" so the final check shows the pick removed them, not that
        // they were never there.
        prefs.edit().apply { caches.forEach { putString(it.name, "[]") } }.commit()
        noNetworkOnMainThread()

        // The intent login started is handed on, so the selector gets whatever login put in it.
        val (selector, names) = open(shadowOf(login).nextStartedActivity)
        assertEquals(listOf("Forno Nord", "Sportello Centro"), names)
        selector.pick(1)
        // The second row, Sportello Centro, is stored as shop 102.
        assertEquals(102, prefs.getInt(PrefKeys.SHOP_ID.name, -1))
        assertTrue(prefs.getString(PrefKeys.MANAGABLE_SHOP.name, "")!!.contains("Sportello Centro"))
        assertEquals(102, Auth.currentUser()!!.shop.id) // GET me as shop 102
        assertTrue(prefs.getBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, false))
        // The key name is the failure message, naming the cache that survived.
        caches.forEach { assertFalse(it.name, prefs.contains(it.name)) }
    }

    @Test
    fun withoutAListItLoadsTheShopsAndAFailedPickKeepsThePreviousShop() {
        signIn() // owner, managing shop 101
        noNetworkOnMainThread()
        // With no intent, the selector loads the shops from the server itself.
        val (selector, names) = open(null)
        assertEquals(listOf("Forno Nord", "Sportello Centro"), names)
        stub.server.stop() // the pick's GET me fails
        selector.pick(1)
        // The pick still finishes and opens main, but the id, stored shop and user all stay on
        // shop 101.
        assertEquals(101, prefs.getInt(PrefKeys.SHOP_ID.name, -1))
        assertTrue(prefs.getString(PrefKeys.MANAGABLE_SHOP.name, "")!!.contains("Forno Nord"))
        assertEquals(101, Auth.currentUser()!!.shop.id)
    }
}
