/*
 * Carries out the shop selector's data operations. It fetches the manageable shops and the current
 * user through the static API object. It saves the chosen shop (as JSON plus its id) and the
 * has-more-shops flag to SharedPreferences. It hands the user to Auth, login and logout to
 * AnalyticsEvents, and shop changes to the event log manager. It also clears cached campaign
 * categories and parameters. Gson and EventLogManager are resolved from Koin on first use.
 */
package it.quanolio.emplateshop.viper.shop_selector

import androidx.core.content.edit

import com.google.gson.Gson
import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.analytics.AnalyticsEvents
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.data.local.campaign.LastSavedParameters
import it.quanolio.emplateshop.data.local.campaign.LastUsedParameterOptions
import it.quanolio.emplateshop.viper.QuanolioShopApp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class ShopSelectorInteractor : BaseRxInteractor(), ShopSelectorContract.Interactor, KoinComponent {
    private val api: QuanolioShopApi by lazy {
        Api.quanolioShopApi
    }

    private val gson: Gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<Gson>()
    }

    private val eventLogManager: EventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<EventLogManager>()
    }

    override fun getAllPossibleShopsToManage(): Single<List<ManageableShop>> =
        api.getAllPossibleShopsToManage()

    override fun getMe(): Single<ShopUser> =
        api.getMe()

    override fun getShopUser() =
        Auth.currentUser()

    /**
     * Parses the JSON that saveShop writes under MANAGABLE_SHOP back into a ManageableShop.
     */
    override fun getCurrentShop(): ManageableShop =
        gson.fromJson(
            QuanolioShopApp.sharedPrefs.getString(
                PrefKeys.MANAGABLE_SHOP.name, ""
            ),
            ManageableShop::class.java
        )

    override fun saveHasMoreShopsToManage(hasMoreShopsToManage: Boolean) {
        // core-ktx edit defaults to apply(), so the write is committed to disk asynchronously.
        QuanolioShopApp.sharedPrefs.edit {
            putBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, hasMoreShopsToManage)
        }
    }

    override fun saveShop(shop: ManageableShop) {
        QuanolioShopApp.sharedPrefs.edit {
            // Writing both keys in one edit stores the shop JSON and SHOP_ID together, which keeps
            // the two in step.
            putString(PrefKeys.MANAGABLE_SHOP.name, gson.toJson(shop))
            putInt(PrefKeys.SHOP_ID.name, shop.id)
        }
    }

    override fun saveShopUser(shopUser: ShopUser) =
        Auth.setUser(shopUser)

    /**
     * Subscribing maps to AnalyticsEvents.loggedIn, and unsubscribing below maps to loggedOut for
     * the same user.
     */
    override fun subscribeUserFromNotifications(shopUser: ShopUser) {
        AnalyticsEvents.loggedIn(shopUser)
    }

    override fun unsubscribeUserFromNotifications(shopUser: ShopUser) {
        AnalyticsEvents.loggedOut(shopUser)
    }

    override fun logShopChangedEvent(shopId: Int, shopName: String) {
        eventLogManager.logShopChangedEvent(shopId, shopName)
    }

    /**
     * Clears the selected category ids together with the categories, so no selection is left
     * pointing at categories that are gone.
     */
    override fun clearCategories() {
        CampaignCategories.clearCategories()
        CampaignCategories.clearSelectedCategoriesIds()
    }

    /**
     * Removes the last saved parameters and their used options together, matching how
     * clearCategories clears its pair.
     */
    override fun clearParameters() {
        LastSavedParameters.removeParams()
        LastUsedParameterOptions.removeParameterOptions()
    }
}
