/*
 * Shop category holding an id and a name, made Parcelable by writing both fields and reading them
 * back in the same order.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class ShopCategory(
    val id: Int,
    var name: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<ShopCategory> {
        override fun createFromParcel(parcel: Parcel): ShopCategory {
            // Kotlin evaluates the arguments left to right, so the id is read before the name,
            // which matches the write order.
            return ShopCategory(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ShopCategory?> {
            return arrayOfNulls(size)
        }
    }
}
