/*
 * Shop user account with its consent flag and the Shop it belongs to, made Parcelable by writing
 * its own fields and then letting Shop write the nested shop into the same parcel.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class ShopUser (var id: Int, var email: String, var should_consent: Boolean = false, val shop: Shop) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(email)
        parcel.writeInt(if(should_consent) 1 else 0)
        shop.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<ShopUser> {
        override fun createFromParcel(parcel: Parcel): ShopUser {
            // The arguments are read left to right in the order they were written: id, email, the
            // consent int (where non-zero means true) and finally the nested Shop.
            return ShopUser(parcel.readInt(), parcel.readString()!!, parcel.readInt() != 0, Shop.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ShopUser?> {
            return arrayOfNulls(size)
        }
    }
}
