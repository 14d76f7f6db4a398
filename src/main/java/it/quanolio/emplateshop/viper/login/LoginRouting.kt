/*
 * Navigates away from the login screen using the Activity held in relatedContext. Each route does
 * nothing when that Activity is null. Routes open a custom tab for password reset, the main
 * screen, the shop selector with its list, or the support mail.
 */
package it.quanolio.emplateshop.viper.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys.SHOP_SELECTOR_LIST
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.util.sendSupportMail
import it.quanolio.emplateshop.viper.main.MainStarter
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity

open class LoginRouting : BaseRxRouting<Activity>(), LoginContract.Routing {
    override fun goToForgotPassword() {
        val customTabsIntent = relatedContext?.let {
            CustomTabsIntent.Builder().apply {
                // Context.getColor exists only from API 23, so older devices read the color
                // through ContextCompat.
                setToolbarColor(
                        if (SDK_INT >= M) it.getColor(R.color.colorPrimary)
                        else ContextCompat.getColor(it, R.color.colorPrimary)
                )
            }.build()
        }

        // The context is checked again at launch, so the tab opens only while the Activity is
        // still attached.
        relatedContext?.let {
            customTabsIntent?.launchUrl(
                    it,
                    Uri.parse("https://api.vendor.example/password/shopuser")
            )
        }
    }

    override fun finish() {
        relatedContext?.finish()
    }

    /**
     * A single MainStarter is created per routing instance and reused on each goToMain call.
     */
    private val mainStarter = MainStarter()

    override fun goToMain() {
        relatedContext?.let {
            mainStarter.start(it)
        }
    }

    override fun goToShopSelector(shopList: List<ManageableShop>) {
        relatedContext?.let { Intent(it, ShopSelectorActivity::class.java) }
                ?.apply {
                    // putExtra has no overload for List. Copying into an ArrayList makes it
                    // resolve to the Serializable overload.
                    putExtra(SHOP_SELECTOR_LIST.name, ArrayList(shopList))
                }?.also {
                    relatedContext?.startActivity(it)
                }
    }

    override fun goToSupportMail() {
        // relatedContext is passed through even when it is null.
        sendSupportMail(relatedContext)
    }
}
