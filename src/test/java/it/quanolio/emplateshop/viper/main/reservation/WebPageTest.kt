/*
 * Checks QuanolioWebActivity in two ways. Opened from the terms consent dialog, it must load the
 * terms page with the session's Bearer token and an auth-type header, and show the server error on
 * an HTTP error. Opened with a URL extra, it must load a main-frame link in its own WebView, while
 * failed sub-resources must neither hide the page nor raise a dialog. The WebView's client is
 * called directly, because Robolectric's WebView shadow only records loads and fetches nothing.
 */
package it.quanolio.emplateshop.viper.main.reservation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun termsPageLoadsWithTheSessionsBearerHeader() {
        signIn(shopIndex = 0) // the owner still has to consent to the terms
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(QuanolioWebActivity::class.java.name, intent.component!!.className)

        val web = Robolectric.buildActivity(QuanolioWebActivity::class.java, intent).setup().get()
        assertEquals(main.getString(R.string.eula_dialog_read), web.supportActionBar!!.title)
        val view = shadowOf(web.findViewById<WebView>(R.id.quanolio_page_webView))
        assertEquals("https://storefront.example/shop-admin/pages/eula/7", view.lastLoadedUrl)
        // Authorization must be the session from Auth with the "Bearer " prefix.
        assertEquals("Bearer " + Auth.getSession(), view.lastAdditionalHttpHeaders["Authorization"])
        assertEquals("shop_user", view.lastAdditionalHttpHeaders["X-Auth-Type"])

        // an HTTP error shows its message
        view.webViewClient.onReceivedHttpError(web.findViewById(R.id.quanolio_page_webView), null, null)
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(web.getString(R.string.error_server_try_again), error.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * A minimal WebResourceRequest where only the URL and the main-frame flag vary; the rest
     * describe a plain GET with no redirect and no gesture.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aLinkOpensItsPageAndAFailedImageLeavesThePageShown() {
        val page = "https://storefront.example/page"
        val web = Robolectric.buildActivity(QuanolioWebActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            QuanolioWebActivity::class.java).putExtra(IntentKeys.WEB_ACTIVITY_URL_TAG.name, page)).setup().get()
        val webView = web.findViewById<WebView>(R.id.quanolio_page_webView)
        val client = shadowOf(webView).webViewClient
        // A main-frame link is loaded in the same WebView, so lastLoadedUrl becomes the link.
        client.shouldOverrideUrlLoading(webView, request("$page/privacy", true))
        assertEquals("$page/privacy", shadowOf(webView).lastLoadedUrl)

        // Both errors come for sub-resources (isForMainFrame false), which must not raise the
        // error alert.
        client.onReceivedHttpError(webView, request("$page/logo.png", false), null)
        client.onReceivedError(webView, request("$page/icon.png", false), null)
        // The page finishing after those errors must leave the WebView visible.
        client.onPageFinished(webView, "$page/privacy")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }
}
