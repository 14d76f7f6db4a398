/*
 * Backs the approval list with three calls on Api.quanolioShopApi. Each is returned as a Single
 * with no scheduler attached, so the subscriber chooses the threads.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign

class ApprovalListInteractor : BaseRxInteractor(), ApprovalListContract.Interactor {
    override fun approveCampaign(campaign: Campaign): Single<Campaign> {
        // The flag is set on the caller's own object before the request, so it stays true even if
        // the update fails.
        campaign.approved = true
        return Api.quanolioShopApi.updateCampaign(campaign.id, campaign)
    }

    override fun deleteCampaign(campaign: Campaign): Single<Campaign> =
        Api.quanolioShopApi.deleteCampaign(campaign.id)

    override fun fetchUnapprovedCampaigns(): Single<List<Campaign>> =
        Api.quanolioShopApi.getUnapprovedCampaigns()
}
