/*
 * Holds a parameter's title, enabled flag and optional option list, and round-trips them through a
 * Parcel in declaration order.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

data class Parameter(
        var parameterTitle: String = "",
        var parameterEnabled: Boolean = false,
        var parameterOption: List<String>? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(parameterTitle)
        // true is stored as 1 and false as 0; on read, any non-zero int becomes true.
        parcel.writeInt(if (parameterEnabled) 1 else 0)
        // A null list is written as a null marker, and createStringArrayList returns null for it,
        // so the optional list survives the round trip.
        parcel.writeStringList(parameterOption)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Parameter> = object : Parcelable.Creator<Parameter> {
            override fun createFromParcel(parcel: Parcel): Parameter {
                return Parameter(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.createStringArrayList()
                )
            }

            override fun newArray(size: Int): Array<Parameter?> {
                return arrayOfNulls(size)
            }
        }
    }

}
