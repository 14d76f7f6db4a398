package it.quanolio.emplateshop.viper.main.approval.list

import e.g.a.a.b.a

import f.a.u

import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign

class ApprovalListInteractor : a(), ApprovalListContract.Interactor {
    override fun approveCampaign(campaign: Campaign): u<Campaign> {
        // Approval is sent as a full update with the flag set. The flag is set on the passed
        // object itself.
        campaign.approved = true
        return Api.quanolioShopApi.updateCampaign(campaign.id, campaign)
    }

    /**
     * Deletion needs only the campaign id.
     */
    override fun deleteCampaign(campaign: Campaign): u<Campaign> =
        Api.quanolioShopApi.deleteCampaign(campaign.id)

    override fun fetchUnapprovedCampaigns(): u<List<Campaign>> =
        Api.quanolioShopApi.getUnapprovedCampaigns()
}
