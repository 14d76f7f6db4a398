/*
 * Callbacks a list row raises when the user approves, declines or opens a campaign.
 */
package it.quanolio.emplateshop.viper.main.approval.list.listadapter

import it.quanolio.emplateshop.data.api.models.Campaign

interface ApprovalClickListener {
    fun onApprove(campaign: Campaign)
    fun onDecline(campaign: Campaign)
    fun onViewCampaign(campaign: Campaign)
}
