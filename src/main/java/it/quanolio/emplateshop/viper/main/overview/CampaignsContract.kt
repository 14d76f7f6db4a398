package it.quanolio.emplateshop.viper.main.overview

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import e.g.a.b.d.b

import f.a.l_2
import f.a.u

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.CampaignClick
import it.quanolio.emplateshop.data.local.ViewClick
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

/**
 * Groups the view, interactor and routing roles of the campaigns overview screen, plus the module
 * that supplies the last two.
 */
interface CampaignsContract {

    interface View : b {
        // Rx subscriptions
        val onStart: l_2<View>

        val setOnboardingReservationGuideAction: l_2<ViewClick<android.view.View>>
        val guideDialogDismiss: l_2<ViewClick<DialogInterface>>

        //UI events
        val uiEvents: l_2<UiEvent>

        // Context
        override fun getContext(): Context

        // Bundle
        fun getArgs(): Bundle?

        // View operations
        fun showApproval()
        fun showLoading()
        fun networkDone()
        fun showLoadingError(error: Throwable)
        fun showEditError(campaign: Campaign)
        fun showCurrentShop(shop: ManageableShop)
        fun showBottomSheetDialog()
        fun populatePage(campaigns: List<Campaign>, tabType: TabType)
        fun showDeleteConfirmation(campaign: Campaign)
        fun showMallVisitsInfoToast()

        val approvalClicks: l_2<ButtonClick>
        val stockStatusClicks: l_2<Campaign>
        val campaignClicks: l_2<CampaignClick>
        val deleteCampaignClicks: l_2<Campaign>
        val showGuideDialogClicks: l_2<ButtonClick>
        val deleteConfirmed: l_2<Campaign>
        val mallVisitsInfoButtonClicked: l_2<ButtonClick>

        fun showBadge(numberOfCampaignsToApprove: Int)
    }

    interface Interactor : e.g.a.b.a.b {

        fun fetchCampaigns(): u<List<Campaign>>

        fun fetchUnapprovedCampaigns(): u<List<Campaign>>

        fun fetchDeletedCampaigns(): u<List<Campaign>>

        fun deleteCampaign(campaign: Campaign): u<Campaign>

        fun getMe(): u<ShopUser>

        fun saveShopUser(shopUser: ShopUser)

        fun shouldShowApproval(): Boolean

        fun shouldShowOnboarding(): Boolean

        fun flagShownOnboarding()

        fun hasMoreShopsToManage(): Boolean

        fun getCurrentlyManagedShop(): ManageableShop

        /**
         * Start is keyed by tab and stop by screen name; CampaignsInteractor pairs ACTIVE,
         * UPCOMING and EXPIRED with OVERVIEW_ACTIVE, OVERVIEW_UPCOMING and OVERVIEW_EXPIRED.
         */
        fun startScreenTracking(tab: TabType)
        fun stopScreenTracking(screenName: ScreenName)
        fun trackDeletedCampaignEvent(campaignId: Int, campaignName: String)
    }

    interface Routing : e.g.a.b.c.b<Activity> {
        fun goToCampaignApproval()
        fun previewCampaign(campaign: Campaign)
        fun editCampaign(campaign: Campaign)
        fun goToLoginWithError(error: Throwable)
        fun goToShopSelector()
        fun goToReservationSetupGuide()
        fun showStockStatus(campaign: Campaign)

        fun isContextAttached(): Boolean
        /**
         * Nullable, so callers must handle a missing context.
         */
        fun getRelatedContext(): Context?
    }

    /**
     * Assigning interactor or routing makes the accessors below return that instance instead of a
     * default.
     */
    class Module {
        companion object {
            internal var interactor: Interactor? = null
            internal var routing: Routing? = null
            /**
             * While the field is null, every call builds a new instance, so state is not shared
             * between callers.
             */
            fun interactor(): Interactor = interactor ?: CampaignsInteractor()
            fun routing(): Routing = routing ?: CampaignsRouting()
        }
    }

}
