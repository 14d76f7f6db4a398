/*
 * Navigation for the approval detail screen, acting on the related Activity. That Activity is null
 * when none is attached, and each call then does nothing.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import android.app.Activity

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity

import org.jetbrains.anko.intentFor

class ApprovalDetailRouting : BaseRxRouting<Activity>(), ApprovalDetailContract.Routing {
    override fun editCampaign(campaign: Campaign) {
        relatedContext
            ?.startActivity(relatedContext?.intentFor<CreateEditCampaignActivity>(IntentKeys.CAMPAIGN.name to campaign))
        // Finishing after starting the edit screen removes the detail screen from the back stack.
        relatedContext?.finish()
    }

    override fun finish() {
        relatedContext?.finish()
    }
}
