/*
 * Declares the interactor, view and routing roles of the unapproved-campaign list screen on top of
 * the shared BaseContract. The interactor's approve and delete calls come from
 * BaseContract.Interactor and are not repeated here.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import android.app.Activity
import android.content.Context

import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.approval.common.BaseContract

interface ApprovalListContract : BaseContract {

    interface Interactor : BaseContract.Interactor {
        fun fetchUnapprovedCampaigns(): Single<List<Campaign>>
    }

    interface View : BaseContract.View {
        val approveClicks: Observable<Campaign>
        val deleteClicks: Observable<Campaign>
        /**
         * Emits a Context on each start of the screen, not only the first.
         */
        val onStart: Observable<Context>
        val viewClicks: Observable<Campaign>

        fun showLoading()
        fun displayEmpty()
        fun displayList(campaigns: List<Campaign>)
        fun resetApproving()
        fun resetDeleting()
        fun showApproved(campaign: Campaign)
        fun showDeleted(campaign: Campaign)
    }

    interface Routing : ViperRxRouting<Activity> {
        fun previewCampaign(campaign: Campaign)
    }
}
