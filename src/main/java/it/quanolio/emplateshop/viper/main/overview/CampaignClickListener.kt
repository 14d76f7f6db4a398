/*
 * Callbacks a campaign list item uses to report the action chosen for a campaign, plus one for the
 * mall visits info button.
 */
package it.quanolio.emplateshop.viper.main.overview

import it.quanolio.emplateshop.data.api.models.Campaign

interface CampaignClickListener {
    fun onCampaignViewStockClicked(campaign: Campaign)
    fun onCampaignThumbnail(campaign: Campaign)
    fun onCampaignEdit(campaign: Campaign)
    fun onCampaignDelete(campaign: Campaign)
    fun mallVisitsInfoButtonClicked()
}
