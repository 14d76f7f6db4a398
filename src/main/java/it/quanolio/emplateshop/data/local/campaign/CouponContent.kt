/*
 * Builds a CouponContent from the JSON text of a campaign's first postfield, using Gson. It
 * returns null when the campaign has no postfields or the text cannot be parsed.
 */
package it.quanolio.emplateshop.data.local.campaign

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import it.quanolio.emplateshop.data.api.models.Campaign

data class CouponContent(
        var images: List<Int>,
        var text: String?,
        var price: String?,
        var discount: String?,
        @SerializedName("price_before") var priceBefore: String?,
        var redeemable: Boolean
) {
    companion object {
        /**
         * No postfields gives null.
         */
        fun fromJson(campaign: Campaign): CouponContent? = when {
            // Only the first postfield is read, and any later ones are ignored; an empty list
            // falls through to null.
            campaign.postfields.isNotEmpty() -> with(campaign.postfields) {
                this[0]
            }.let {
                fromJson(it.content)
            }
            else -> null
        }

        fun fromJson(json: String): CouponContent? = try {
            Gson().fromJson(json, CouponContent::class.java)
        } catch (e: Throwable) {
            null
        }
    }
}
