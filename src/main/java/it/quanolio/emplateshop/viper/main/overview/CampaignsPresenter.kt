package it.quanolio.emplateshop.viper.main.overview

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.overview.lists.TabType

/**
 * Deleted campaigns appear only under EXPIRED, alongside those neither active nor future.
 */
fun List<Campaign>.filterCampaigns(type: TabType): List<Campaign> = when (type) {
    TabType.ACTIVE -> this.filter { it.deletedAt == null && it.isActive() }
    TabType.UPCOMING -> this.filter { it.deletedAt == null && it.isFuture() }
    TabType.EXPIRED -> this.filter {
        it.deletedAt != null || !(it.isActive() || it.isFuture())
    }
}
