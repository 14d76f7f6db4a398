/*
 * Opens the approval detail screen for a chosen campaign, passing the campaign in the intent under
 * the CAMPAIGN key's name.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import android.app.Activity

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.approval.detail.ApprovalDetailActivity

import org.jetbrains.anko.intentFor

class ApprovalListRouting : BaseRxRouting<Activity>(), ApprovalListContract.Routing {

    override fun previewCampaign(campaign: Campaign) {
        // If relatedContext is null, no activity is started.
        relatedContext?.startActivity(
            relatedContext?.intentFor<ApprovalDetailActivity>(
                IntentKeys.CAMPAIGN.name to campaign
            )
        )
    }

}
