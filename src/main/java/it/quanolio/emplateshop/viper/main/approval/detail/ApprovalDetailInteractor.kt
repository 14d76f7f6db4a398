/*
 * Calls the remote API for the approval detail screen. It fetches a campaign's media with one
 * request per id, deletes a campaign, and approves a campaign by saving it with approved set.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.data.CreateImages
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Media

class ApprovalDetailInteractor : BaseRxInteractor(), ApprovalDetailContract.Interactor {
    override fun getImages(campaign: Campaign): Single<List<Media>> {
        return if (campaign.postfields.isEmpty()) Single.just(listOf())
        else {
            // Each id from CreateImages becomes its own getMedia request. merge runs the requests
            // together, and toList collects the results in completion order, which may differ from
            // id order; any failed request fails the whole list.
            CreateImages(campaign)
                    .map { id -> Api.getQuanolioApi().getMedia(id.toInt()) }
                    .let { Single.merge(it) }
                    .toList()
        }
    }

    override fun deleteCampaign(campaign: Campaign) = Api.getQuanolioShopApi().deleteCampaign(campaign.id)
    override fun approveCampaign(campaign: Campaign): Single<Campaign> {
        // This changes the caller's campaign object before the request, so the flag stays true
        // even if the update fails.
        campaign.approved = true
        return Api.getQuanolioShopApi().updateCampaign(campaign.id, campaign)
    }



}
