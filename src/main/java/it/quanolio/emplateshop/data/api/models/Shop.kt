/*
 * Shop data model filled by Gson, with the SerializedName annotations mapping its snake_case JSON
 * keys, and sent between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, because a Parcel is read
 * back sequentially with no field names. Organization, Chain and each ShopCategory write
 * themselves into the same parcel. Booleans go in as 1 or 0 ints. The optional chain has a
 * presence flag in front of it, and the category list has its count in front of it.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Shop with fields.
 * */

@SuppressLint("ParcelCreator")
data class Shop (
        var id: Int,
        var name: String,
        @SerializedName("cnc_enabled")
        var cncEnabled: Boolean = false,
        @SerializedName("parameter_options")
        var parameterOptions: MutableList<String>?,
        @SerializedName("approval_required")
        var approvalRequired: Boolean,
        @SerializedName("active_followers")
        var activeFollowers: Int,
        @SerializedName("total_followers")
        var totalFollowers: Int,
        val organization: Organization,
        val chain: Chain? = null,
        @SerializedName("shopcategories")
        var shopCategories: MutableList<ShopCategory> = mutableListOf()
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(if(cncEnabled) 1 else 0)
        // A null parameterOptions is written as a null list, and createStringArrayList on the
        // reading side gives back null for it.
        parcel.writeStringList(parameterOptions)
        parcel.writeInt(if(approvalRequired) 1 else 0)
        parcel.writeInt(activeFollowers)
        parcel.writeInt(totalFollowers)
        organization.writeToParcel(parcel, 0)

        // Writes the flag 1 followed by the chain's fields, or only 0 when there is no chain, and
        // createFromParcel reads the chain only when the flag is non-zero.
        chain?.let {
            parcel.writeInt(1)
            chain.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        // The count comes first so the reader knows how many categories follow. For example, two
        // categories are written as 2 followed by two id/name pairs.
        parcel.writeInt(shopCategories.size)
        for (shopCategory in shopCategories) {
            shopCategory.writeToParcel(parcel, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Shop> {
        override fun createFromParcel(parcel: Parcel): Shop {

            val id = parcel.readInt()
            val name = parcel.readString()
            val cncEnabled = parcel.readInt() != 0
            val parameterOptions = parcel.createStringArrayList()
            val approvalRequired = parcel.readInt() != 0
            val activeFollowers = parcel.readInt()
            val totalFollowers = parcel.readInt()
            val organization = Organization.CREATOR.createFromParcel(parcel)

            var chain = null as Chain?
            if (parcel.readInt() != 0) {
                chain = Chain.CREATOR.createFromParcel(parcel)
            }

            val size = parcel.readInt()
            val shopCategories = ArrayList<ShopCategory>(size)
            // Runs exactly size times, with i unused, and reads nothing when size is 0.
            for (i in size downTo  1) {
                val shopCategory = ShopCategory.CREATOR.createFromParcel(parcel)
                shopCategories.add(shopCategory)
            }

            // The constructor takes a non-null name, so the string read back is asserted and a
            // null there throws.
            return Shop(id, name!!, cncEnabled, parameterOptions, approvalRequired,
                    activeFollowers, totalFollowers, organization, chain, shopCategories)
        }

        override fun newArray(size: Int): Array<Shop?> {
            return arrayOfNulls(size)
        }
    }
}
