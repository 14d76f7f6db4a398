/*
 * Supplies the campaigns overview with data and stored state. Campaign lists and deletion go
 * through the shop API as Singles, the current user is read from and written to Auth, and shop and
 * onboarding flags come from shared preferences and ClickAndCollect. It also keeps one time
 * tracker per overview tab; startScreenTracking and stopScreenTracking are paired for the same
 * tab, after which the elapsed time is logged through the event log manager. Dependencies come
 * lazily from Koin, so nothing is resolved until first used.
 */
package it.quanolio.emplateshop.viper.main.overview

import com.google.gson.Gson
import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

import org.koin.core.component.KoinComponent

import timber.log.Timber

class CampaignsInteractor : BaseRxInteractor(), CampaignsContract.Interactor, KoinComponent {

    /**
     * Resolved on first access. The three trackers are requested separately, so each tab's start
     * and stop calls go to its own field.
     */
    private val eventLogManager by lazy { getKoin().get<EventLogManager>() }
    private val activeCampaignsScreenTimeTracker by lazy { getKoin().get<ITimeTracker>() }
    private val upcomingCampaignsScreenTimeTracker by lazy { getKoin().get<ITimeTracker>() }
    private val expiredCampaignsScreenTimeTracker by lazy { getKoin().get<ITimeTracker>() }
    private val gson by lazy { getKoin().get<Gson>() }

    /**
     * Deserializes the shop stored as JSON in shared preferences under the managed-shop key. The
     * presenter calls this only when hasMoreShopsToManage is true.
     */
    override fun getCurrentlyManagedShop(): ManageableShop {
        val shopJson = QuanolioShopApp.sharedPrefs.getString(
            PrefKeys.MANAGABLE_SHOP.name, ""
        )
        return gson.fromJson(shopJson, ManageableShop::class.java)
    }

    override fun fetchCampaigns(): Single<List<Campaign>> {
        return Api.quanolioShopApi.getCampaigns()
    }

    override fun fetchUnapprovedCampaigns(): Single<List<Campaign>> {
        return Api.quanolioShopApi.getUnapprovedCampaigns()
    }

    override fun fetchDeletedCampaigns(): Single<List<Campaign>> {
        // Emits an empty list at once, without any network call.
        return Single.create { it.onSuccess(listOf()) }
    }

    override fun deleteCampaign(campaign: Campaign): Single<Campaign> {
        return Api.quanolioShopApi.deleteCampaign(campaign.id)
    }

    override fun getMe(): Single<ShopUser> {
        return Api.quanolioShopApi.getMe()
    }

    override fun saveShopUser(shopUser: ShopUser) {
        Auth.setUser(shopUser);
    }

    override fun hasMoreShopsToManage(): Boolean {
        return QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, false)
    }

    /**
     * True only when a user is logged in, belongs to a shop in a chain, that shop does not require
     * approval, and the user has no pending consent. A missing user, shop or chain gives false.
     */
    override fun shouldShowApproval(): Boolean {
        val currentUser = Auth.currentUser()
        return currentUser?.shop?.chain != null && !currentUser!!.shop!!.approvalRequired && !currentUser!!.should_consent
    }

    /**
     * Onboarding requires click and collect to be enabled and not yet shown, and a logged-in user
     * with no pending consent.
     */
    override fun shouldShowOnboarding(): Boolean {
        val currentUser = Auth.currentUser()
        return ClickAndCollect.isEnabled() && !ClickAndCollect.hasShownOnboarding() && currentUser != null && !currentUser.should_consent
    }

    override fun flagShownOnboarding() {
        ClickAndCollect.flagShownOnboarding()
    }

    /**
     * Any tab value other than the three listed returns without starting a timer.
     */
    override fun startScreenTracking(tab: TabType) {
        Timber.d("tracking time for $tab")
        when (tab) {
            TabType.ACTIVE -> activeCampaignsScreenTimeTracker.startTrackingTime()
            TabType.UPCOMING -> upcomingCampaignsScreenTimeTracker.startTrackingTime()
            TabType.EXPIRED -> expiredCampaignsScreenTimeTracker.startTrackingTime()
            else -> return
        }
    }

    override fun stopScreenTracking(screenName: ScreenName) {

        // Maps a screen name back to its tab's timer; for example, OVERVIEW_UPCOMING stops the
        // timer started for TabType.UPCOMING. Any other screen name throws.
        val timeTracker = when (screenName) {
            ScreenName.OVERVIEW_ACTIVE -> activeCampaignsScreenTimeTracker
            ScreenName.OVERVIEW_UPCOMING -> upcomingCampaignsScreenTimeTracker
            ScreenName.OVERVIEW_EXPIRED -> expiredCampaignsScreenTimeTracker
            else -> throw IllegalStateException("Unsupported screen type. Did you forget to implement a new one?")
        }

        // The elapsed time is measured from the matching startTrackingTime call and is then logged
        // with the screen name.
        val elapsedTime = timeTracker.stopTrackingTime()

        eventLogManager.logScreenEvent(screenName, elapsedTime)
    }

    override fun trackDeletedCampaignEvent(campaignId: Int, campaignName: String) {
        eventLogManager.logCampaignDeletedEvent(
            campaignId, campaignName
        )
    }
}
