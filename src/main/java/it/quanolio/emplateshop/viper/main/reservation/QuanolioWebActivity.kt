/*
 * Shows a web page in a WebView, with the URL and toolbar title read from intent extras, and sends
 * the session token as a bearer header on the first load. A progress bar is shown until the
 * WebViewClient's load callbacks fire. The isError flag, set only by errors on the main frame,
 * decides whether those callbacks reveal the page or hide both views. An error dialog's OK button
 * leaves the screen. onCreate must set the layout and read the extras before setupWebView, because
 * that method loads mURL and touches the views.
 */
package it.quanolio.emplateshop.viper.main.reservation

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Auth
import kotlinx.android.synthetic.main.activity_quanolio_web_page.*

class QuanolioWebActivity : AppCompatActivity() {

    // Set only by main-frame load or HTTP errors and never reset. Once true, every later load
    // callback hides the page instead of showing it.
    private var isError: Boolean = false
    private var mURL: String? = null
    // Keeps the activity as a Context so the anonymous WebViewClient below can use it, since this
    // inside that object names the client.
    private val context: Context = this

    private fun displayContent() {
        quanolio_page_webView.visibility = View.VISIBLE
        quanolio_webview_progressbar.visibility = View.GONE
    }

    private fun getTitleFromExtras(): String? {
        val extras = intent.extras
        // Gives an empty string when there are no extras at all, so the toolbar is still set with
        // a blank title. It gives null only when extras exist without the title key, and then
        // onCreate skips the toolbar.
        return if (extras != null) extras.getString(IntentKeys.WEB_ACTIVITY_TITLE_RES_TAG.name)
                else ""
    }

    private fun handleError() {
        quanolio_page_webView.visibility = View.GONE
        quanolio_webview_progressbar.visibility = View.GONE
    }

    private fun setToolbar(title: String) {
        // The toolbar must be installed before supportActionBar can return a non-null bar.
        setSupportActionBar(quanolio_web_activity_toolbar)
        val actionBar = supportActionBar

        if (supportActionBar != null) {
            supportActionBar?.title = title
            actionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    private fun setUrlFromExtras() {
        val extras = intent.extras
        mURL = extras?.getString(IntentKeys.WEB_ACTIVITY_URL_TAG.name)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        quanolio_page_webView.settings.javaScriptEnabled = true
        quanolio_page_webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        quanolio_page_webView.webViewClient = object : WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                // Reveals the page once loading passes 90 percent, without waiting for
                // onPageFinished.
                if (view.progress >= 90) {
                    if (!isError) {
                        displayContent()
                    } else {
                        handleError()
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!isError) displayContent() else handleError()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only the page itself failing is an error; a failed image or icon is not.
                if (request?.isForMainFrame == false) return
                isError = true

                AlertDialog.Builder(context)
                        .setTitle(R.string.error_occurred)
                        .setMessage(R.string.error_server_try_again)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            onBackPressed()
                        }
                        .create().show()

            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Errors for subresources such as images are ignored, as in onReceivedError.
                if (request?.isForMainFrame == false) return
                isError = true

                AlertDialog.Builder(context)
                        .setTitle(R.string.error_occurred)
                        .setMessage(R.string.error_server_try_again)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            onBackPressed()
                        }
                        .create().show()
            }

            // Returning true stops the WebView from handling the navigation itself. The URL is
            // loaded here only while a network is connected; otherwise both views are hidden.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (checkInternetConnection(context)) {
                    view?.loadUrl(request?.url.toString())
                } else {
                    handleError()
                }
                return true
            }
        }

        // These headers go only with the initial load below. Links followed later are loaded by
        // shouldOverrideUrlLoading without them.
        val extraHeaders = HashMap<String, String>()
        val token = Auth.getSession()
        extraHeaders["Accept"] = "application/json"
        extraHeaders["Content-Type"] = "application/json"
        extraHeaders["X-Auth-Type"] = "shop_user"
        extraHeaders["Authorization"] = "Bearer $token"

        quanolio_page_webView.loadUrl(mURL, extraHeaders)
    }

    private fun showLoading() {
        quanolio_page_webView.visibility = View.GONE
        quanolio_webview_progressbar.visibility = View.VISIBLE
    }

    // Returns true only when there is an active network that reports itself both available and
    // connected.
    fun checkInternetConnection(context: Context): Boolean {
        var result = false
        val conManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (conManager.activeNetworkInfo != null && conManager.activeNetworkInfo.isAvailable &&
                conManager.activeNetworkInfo.isConnected){
            result = true
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quanolio_web_page)
        setUrlFromExtras()
        getTitleFromExtras()?.let { setToolbar(it) }
        // The progress bar stays visible and the WebView hidden until a load callback calls
        // displayContent or handleError.
        showLoading()
        setupWebView()
    }
}
