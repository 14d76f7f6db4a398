package it.quanolio.emplateshop.viper.main.approval.list

import android.app.Activity
import android.content.Context

import e.g.a.b.c.b

import f.a.l_2
import f.a.u

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.approval.common.BaseContract

interface ApprovalListContract : BaseContract {

    interface Interactor : BaseContract.Interactor {
        /**
         * Returns only campaigns still awaiting approval.
         */
        fun fetchUnapprovedCampaigns(): u<List<Campaign>>
    }

    /**
     * User events leave through these streams. Results come back through the functions below.
     */
    interface View : BaseContract.View {
        val approveClicks: l_2<Campaign>
        val deleteClicks: l_2<Campaign>
        val onStart: l_2<Context>
        val viewClicks: l_2<Campaign>

        fun showLoading()
        fun displayEmpty()
        fun displayList(campaigns: List<Campaign>)
        fun resetApproving()
        fun resetDeleting()
        fun showApproved(campaign: Campaign)
        fun showDeleted(campaign: Campaign)
    }

    /**
     * Opening a single campaign from the list goes through previewCampaign.
     */
    interface Routing : b<Activity> {
        fun previewCampaign(campaign: Campaign)
    }
}
