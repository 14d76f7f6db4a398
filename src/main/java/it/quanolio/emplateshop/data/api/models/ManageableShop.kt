/*
 * Holds a shop's id, name and optional logo and flattens them into a Parcel; CREATOR rebuilds the
 * object by reading the same fields in the same order.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

data class ManageableShop(
        val id: Int,
        val name: String,
        val logo: Media?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        // An int flag comes before the logo: 1 means a Media follows and 0 means none.
        // createFromParcel checks this flag before it parses a logo.
        if (logo != null) {
            parcel.writeInt(1)
            logo.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<ManageableShop> = object : Parcelable.Creator<ManageableShop> {
            override fun createFromParcel(`in`: Parcel): ManageableShop {
                return ManageableShop(`in`.readInt(),`in`.readString()!!,if(`in`.readInt() != 0) Media.CREATOR.createFromParcel(`in`) else null)
            }

            override fun newArray(size: Int): Array<ManageableShop?> {
                return arrayOfNulls(size)
            }
        }
    }
}
