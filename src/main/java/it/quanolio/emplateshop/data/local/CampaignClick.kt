/*
 * Pairs a Campaign with an edit flag in a data class.
 */
package it.quanolio.emplateshop.data.local

import it.quanolio.emplateshop.data.api.models.Campaign

data class CampaignClick(val campaign: Campaign, val edit: Boolean)
