package it.quanolio.emplateshop.viper.main.approval.list

import android.app.Activity

import e.g.a.a.d.BaseRouting

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.approval.detail.ApprovalDetailActivity

import k.a.a.j.a.intentFor

class ApprovalListRouting : BaseRouting<Activity>(), ApprovalListContract.Routing {

    override fun previewCampaign(campaign: Campaign) {
        // If relatedContext is null, no activity starts. The campaign travels under the name of
        // IntentKeys.CAMPAIGN.
        relatedContext?.startActivity(
            relatedContext?.intentFor<ApprovalDetailActivity>(
                IntentKeys.CAMPAIGN.name to campaign
            )
        )
    }

}
