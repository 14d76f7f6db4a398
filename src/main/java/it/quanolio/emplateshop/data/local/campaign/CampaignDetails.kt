/*
 * Holds a campaign's display fields as a Parcelable, which @Parcelize generates, so the value can
 * travel in a Bundle or Intent. Every field is mutable, and only title and the two flags must be
 * given.
 */
package it.quanolio.emplateshop.data.local.campaign

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class CampaignDetails(
        var title: String,
        var description: String? = null,
        var price: String? = null,
        var priceBefore: String? = null,
        var discount: String? = null,
        var collectible: Boolean,
        var redeemable: Boolean
) : Parcelable
