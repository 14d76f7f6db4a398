package it.quanolio.emplateshop.data.local.campaign

import e.c.c.f_2
import e.c.c.x.c

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.PostField

data class CouponContent(
        var images: List<Int>,
        var text: String?,
        var price: String?,
        var discount: String?,
        @c("price_before") var priceBefore: String?,
        var redeemable: Boolean
) {
    companion object {
        /**
         * No postperiods gives null.
         */
        fun fromJson(campaign: Campaign): CouponContent? = when {
            campaign.postperiods.isNotEmpty() -> with(campaign.postfields) {
                this[0] as PostField
            }.let {
                fromJson(it.content)
            }
            else -> null
        }

        /**
         * Any Throwable while parsing gives null rather than propagating.
         */
        fun fromJson(json: String): CouponContent? = try {
            f_2().i(json, CouponContent::class.java)
        } catch (e: Throwable) {
            null
        }
    }
}
