/*
 * Holds an organization's id, name and two contact emails, with Gson mapping the emails from
 * snake_case JSON keys. All four fields are copied through a Parcel in declaration order.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class Organization constructor(
        val id: Int,
        val name: String,

        @SerializedName("support_email")
        val supportEmail: String = "support@mail.example",

        @SerializedName("prize_email")
        val prizeEmail: String = "support@mail.example"
): Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(supportEmail)
        parcel.writeString(prizeEmail)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<Organization> = object : Parcelable.Creator<Organization> {
            override fun createFromParcel(`in`: Parcel): Organization {
                // Each string is asserted non-null, which matches the non-null types that
                // writeToParcel writes.
                return Organization(`in`.readInt(),`in`.readString()!!,`in`.readString()!!,`in`.readString()!!)
            }

            override fun newArray(size: Int): Array<Organization?> {
                return arrayOfNulls(size)
            }
        }
    }
}
