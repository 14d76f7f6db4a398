/*
 * Sorts campaigns by the dates of their first post period, choosing ascending start or descending
 * stop from the given strategy; each call returns a new list.
 */
package it.quanolio.emplateshop.viper.main.overview.lists

import it.quanolio.emplateshop.data.api.models.Campaign

class CampaignsSorter {

    enum class SortingStrategy {
        ByStartDateAsc, ByEndDateDesc
    }

    /**
     * A campaign without post periods sorts by null, which comes first in ascending order.
     */
    val byStartDateAsc: (List<Campaign>) -> List<Campaign> = { campaignsList ->
        campaignsList.sortedBy { campaign ->
            campaign.postperiods.firstOrNull()?.start
        }
    }

    /**
     * Null stop dates go last here.
     */
    val byEndDateDesc: (List<Campaign>) -> List<Campaign> = { campaignsList ->
        campaignsList.sortedByDescending { campaign ->
            campaign.postperiods.firstOrNull()?.stop
        }
    }

    fun sortCampaigns(campaigns: List<Campaign>, sortingStrategy: SortingStrategy): List<Campaign> = when(sortingStrategy) {
        SortingStrategy.ByStartDateAsc -> byStartDateAsc(campaigns)
        SortingStrategy.ByEndDateDesc -> byEndDateDesc(campaigns)
    }

}
