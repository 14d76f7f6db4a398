/*
 * Wraps a list of parameter option strings and moves it through a Parcel as a single string list.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class OptionsRequest(
        val parameter_options: List<String>
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(parameter_options)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<OptionsRequest> = object : Parcelable.Creator<OptionsRequest> {
            override fun createFromParcel(`in`: Parcel): OptionsRequest {
                // writeToParcel always writes a non-null list, since the property type is
                // non-null, so the not-null assertion holds for parcels it produces.
                return OptionsRequest(`in`.createStringArrayList()!!)
            }

            override fun newArray(size: Int): Array<OptionsRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
