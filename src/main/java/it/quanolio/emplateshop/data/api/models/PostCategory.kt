/*
 * Parcelable id and name: writeToParcel writes the int then the string, and CREATOR reads them
 * back in that order, so both sides must change together; a null name read back fails the !!
 * check.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

data class PostCategory(
    val id: Int,
    val name: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostCategory> {
        override fun createFromParcel(parcel: Parcel): PostCategory {
            return PostCategory(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<PostCategory?> {
            return arrayOfNulls(size)
        }
    }
}
