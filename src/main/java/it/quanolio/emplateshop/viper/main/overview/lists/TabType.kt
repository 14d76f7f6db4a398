/*
 * Pairs each campaign tab with two string resource ids, for few and for many followers; EXPIRED
 * uses one id for both.
 */
package it.quanolio.emplateshop.viper.main.overview.lists

import it.quanolio.emplateshop.R

enum class TabType(val fewFollowersString: Int, val manyFollowersString: Int) {
    ACTIVE(R.string.no_active_campaigns, R.string.no_active_campaigns_x_followers),
    UPCOMING(R.string.no_upcoming_campaigns, R.string.no_upcoming_campaigns_x_followers),
    EXPIRED(R.string.no_expired_campaigns, R.string.no_expired_campaigns)
}
