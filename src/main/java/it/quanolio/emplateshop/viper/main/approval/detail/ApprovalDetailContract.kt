/*
 * Contract for the approval detail screen. The routing can finish the screen or open a campaign
 * for editing. The view adds click streams for edit, approve and delete, plus a loading state and
 * the campaign display. The interactor adds image loading on top of the shared approve and delete
 * operations.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import android.app.Activity
import android.content.Context

import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ContextHolder

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.viper.main.approval.common.BaseContract

interface ApprovalDetailContract {
    interface Routing: ViperRxRouting<Activity> {
        override fun getRelatedContext(): Activity?
        fun finish()
        fun editCampaign(campaign: Campaign)
        override fun attach(view: ContextHolder)
        override fun detach(forInstanceStateSaving: Boolean)
        override fun isContextAttached(): Boolean

    }

    interface View: BaseContract.View {
        val deleteClicks: Observable<ButtonClick>

        val approveClicks: Observable<ButtonClick>

        val editClicks: Observable<ButtonClick>

        fun showLoading()
        /**
         * The period may be null; the activity then hides the expiry line.
         */
        fun displayCampaign(images: List<Media>, details: CampaignDetails, period: Period?)
    }

    interface Interactor: BaseContract.Interactor {
        override fun attach()
        override fun detach(forInstanceStateSaving: Boolean)

        /**
         * Emits an empty list for a campaign with no postfields, without making any request.
         */
        fun getImages(campaign: Campaign): Single<List<Media>>
    }



}
