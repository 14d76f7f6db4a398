/*
 * Defines the three roles of the campaigns overview screen and how they connect. The view exposes
 * user actions and lifecycle as Rx streams and offers display operations. The presenter subscribes
 * to those streams, asks the interactor for data or stored flags, and sends navigation to the
 * routing. Module supplies the interactor and routing, returning a preset instance when one has
 * been assigned and otherwise a new default one.
 */
package it.quanolio.emplateshop.viper.main.overview

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ViperView

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.CampaignClick
import it.quanolio.emplateshop.data.local.ViewClick
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

interface CampaignsContract {

    /**
     * The streams here are inputs the presenter subscribes to when the view attaches. Each onStart
     * emission starts a new fetch of the campaigns, the current user and, when approval applies,
     * the unapproved count.
     */
    interface View : ViperView {
        // Rx subscriptions
        val onStart: Observable<View>

        val setOnboardingReservationGuideAction: Observable<ViewClick<android.view.View>>
        val guideDialogDismiss: Observable<ViewClick<DialogInterface>>

        //UI events
        val uiEvents: Observable<UiEvent>

        // Context
        override fun getContext(): Context

        // Bundle
        override fun getArgs(): Bundle?

        // View operations
        fun showApproval()
        fun showLoading()
        fun networkDone()
        fun showLoadingError(error: Throwable)
        fun showEditError(campaign: Campaign)
        fun showCurrentShop(shop: ManageableShop)
        fun showBottomSheetDialog()
        /**
         * Called once per tab with the campaigns already filtered and sorted for that tab.
         */
        fun populatePage(campaigns: List<Campaign>, tabType: TabType)
        fun showDeleteConfirmation(campaign: Campaign)
        fun showMallVisitsInfoToast()

        val approvalClicks: Observable<ButtonClick>
        val stockStatusClicks: Observable<Campaign>
        val campaignClicks: Observable<CampaignClick>
        val deleteCampaignClicks: Observable<Campaign>
        val showGuideDialogClicks: Observable<ButtonClick>
        /**
         * Emits the campaign whose deletion the user confirmed. The presenter both deletes it and
         * logs a deletion event from this same stream.
         */
        val deleteConfirmed: Observable<Campaign>
        val mallVisitsInfoButtonClicked: Observable<ButtonClick>

        /**
         * Receives the number of unapproved campaigns, which is requested only when the approval
         * entry is shown.
         */
        fun showBadge(numberOfCampaignsToApprove: Int)
    }

    interface Interactor : ViperRxInteractor {

        fun fetchCampaigns(): Single<List<Campaign>>

        fun fetchUnapprovedCampaigns(): Single<List<Campaign>>

        fun fetchDeletedCampaigns(): Single<List<Campaign>>

        fun deleteCampaign(campaign: Campaign): Single<Campaign>

        fun getMe(): Single<ShopUser>

        fun saveShopUser(shopUser: ShopUser)

        /**
         * Decides whether the approval entry and its badge fetch are set up at all.
         */
        fun shouldShowApproval(): Boolean

        fun shouldShowOnboarding(): Boolean

        /**
         * Called when the reservation guide action is used or the guide dialog is dismissed.
         */
        fun flagShownOnboarding()

        fun hasMoreShopsToManage(): Boolean

        fun getCurrentlyManagedShop(): ManageableShop

        /**
         * Start takes a tab and stop takes a screen name; the implementation maps both to the same
         * per-tab timer.
         */
        fun startScreenTracking(tab: TabType)
        fun stopScreenTracking(screenName: ScreenName)
        fun trackDeletedCampaignEvent(campaignId: Int, campaignName: String)
    }

    interface Routing : ViperRxRouting<Activity> {
        fun goToCampaignApproval()
        fun previewCampaign(campaign: Campaign)
        fun editCampaign(campaign: Campaign)
        fun goToLoginWithError(error: Throwable)
        fun goToShopSelector()
        fun goToReservationSetupGuide()
        fun showStockStatus(campaign: Campaign)

        override fun isContextAttached(): Boolean
        override fun getRelatedContext(): Activity?
    }

    class Module {
        companion object {
            internal var interactor: Interactor? = null
            internal var routing: Routing? = null
            /**
             * Neither default is cached: with no preset value, each call builds a new instance.
             */
            fun interactor(): Interactor = interactor ?: CampaignsInteractor()
            fun routing(): Routing = routing ?: CampaignsRouting()
        }
    }

}
