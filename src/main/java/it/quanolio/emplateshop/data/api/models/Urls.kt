/*
 * Image URL set with a required original address and optional large, mobile and thumbnail
 * variants, made Parcelable as four strings in field order.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

data class Urls(
        val original: String,
        val large: String? = null,
        val mobile: String? = null,
        val thumbnail: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(original)
        parcel.writeString(large)
        parcel.writeString(mobile)
        parcel.writeString(thumbnail)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Urls> {
        override fun createFromParcel(parcel: Parcel): Urls {
            // writeString accepts the nullable variants and readString returns them as null. Only
            // original is asserted non-null, because the constructor requires it.
            return Urls(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<Urls?> {
            return arrayOfNulls(size)
        }
    }


}
