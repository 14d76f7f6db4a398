package it.quanolio.emplateshop.viper.main.overview

import e.c.c.f_2
import e.g.a.a.b.a

import f.a.u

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

class CampaignsInteractor : a(), CampaignsContract.Interactor, k.b.b.c.a {

    private val eventLogManager by lazy { getKoin().c().i().g<EventLogManager>(EventLogManager::class, null, null) }
    /**
     * One tracker field per tab; stopScreenTracking picks the field that matches the screen name.
     */
    private val activeCampaignsScreenTimeTracker by lazy { getKoin().c().i().g<ITimeTracker>(ITimeTracker::class, null, null) }
    private val upcomingCampaignsScreenTimeTracker by lazy { getKoin().c().i().g<ITimeTracker>(ITimeTracker::class, null, null) }
    private val expiredCampaignsScreenTimeTracker by lazy { getKoin().c().i().g<ITimeTracker>(ITimeTracker::class, null, null) }
    private val gson by lazy { getKoin().c().i().g<f_2>(f_2::class, null, null) }

    override fun getCurrentlyManagedShop(): ManageableShop {
        // The shop is stored as JSON text under MANAGABLE_SHOP and parsed again on every call;
        // nothing is cached here.
        val string = QuanolioShopApp.sharedPrefs.getString(
            PrefKeys.MANAGABLE_SHOP.name, ""
        )
        return gson.i(string, ManageableShop::class.java)
    }

    override fun fetchCampaigns(): u<List<Campaign>> {
        return Api.quanolioShopApi.getCampaigns()
    }

    override fun fetchUnapprovedCampaigns(): u<List<Campaign>> {
        return Api.quanolioShopApi.getUnapprovedCampaigns()
    }

    override fun fetchDeletedCampaigns(): u<List<Campaign>> {
        // Emits an empty list at once, without any network call.
        return u.e { it.onSuccess(listOf()) }
    }

    override fun deleteCampaign(campaign: Campaign): u<Campaign> {
        return Api.quanolioShopApi.deleteCampaign(campaign.id)
    }

    override fun getMe(): u<ShopUser> {
        return Api.quanolioShopApi.getMe()
    }

    override fun saveShopUser(shopUser: ShopUser) {
        Auth.user = shopUser;
    }

    override fun hasMoreShopsToManage(): Boolean {
        // Reads false when the flag was never stored.
        return QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, false)
    }

    override fun shouldShowApproval(): Boolean {
        val currentUser = Auth.currentUser()
        // The null check on chain short-circuits before the non-null assertions run; a missing
        // user or shop yields false.
        return currentUser?.shop?.chain != null && !currentUser!!.shop!!.approvalRequired && !currentUser!!.should_consent
    }

    override fun shouldShowOnboarding(): Boolean {
        val currentUser = Auth.currentUser()
        // True only when click and collect is enabled, onboarding is not yet flagged, and a user
        // exists without pending consent.
        return ClickAndCollect.isEnabled && !ClickAndCollect.hasShownOnboarding() && currentUser != null && !currentUser!!.should_consent
    }

    override fun flagShownOnboarding() {
        ClickAndCollect.flagShownOnboarding()
    }

    override fun startScreenTracking(tab: TabType) {
        l.a.a.a("tracking time for $tab")
        // Tabs other than these three start no tracker.
        when (tab) {
            TabType.ACTIVE -> activeCampaignsScreenTimeTracker.startTrackingTime()
            TabType.UPCOMING -> upcomingCampaignsScreenTimeTracker.startTrackingTime()
            TabType.EXPIRED -> expiredCampaignsScreenTimeTracker.startTrackingTime()
            else -> return
        }
    }

    override fun stopScreenTracking(screenName: ScreenName) {

        // Any other screen name throws IllegalStateException instead of logging.
        val timeTracker = when (screenName) {
            ScreenName.OVERVIEW_ACTIVE -> activeCampaignsScreenTimeTracker
            ScreenName.OVERVIEW_UPCOMING -> upcomingCampaignsScreenTimeTracker
            ScreenName.OVERVIEW_EXPIRED -> expiredCampaignsScreenTimeTracker
            else -> throw IllegalStateException("Unsupported screen type. Did you forget to implement a new one?")
        }

        // The elapsed time comes from the tracker that the matching start call began.
        val elapsedTime = timeTracker.stopTrackingTime()

        eventLogManager.logScreenEvent(screenName, elapsedTime)
    }

    override fun trackDeletedCampaignEvent(campaignId: Int, campaignName: String) {
        eventLogManager.logCampaignDeletedEvent(
            campaignId, campaignName
        )
    }
}
