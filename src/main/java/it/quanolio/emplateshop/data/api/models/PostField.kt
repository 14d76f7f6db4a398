/*
 * Parcels id, content and field type in that order, and CREATOR reads them back in the same order;
 * swapping the two int writes would silently exchange id and type. In JSON the type comes from
 * postfieldtype_id; a null content read from a parcel fails the !! check.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A content field of a campaign; type 6 holds the coupon content as a JSON string.
 */
data class PostField(
    var id: Int,
    var content: String,
    @SerializedName("postfieldtype_id")
    var postFieldTypeId: Int
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(content)
        parcel.writeInt(postFieldTypeId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostField> {
        override fun createFromParcel(parcel: Parcel): PostField {
            return PostField(parcel.readInt(), parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<PostField?> {
            return arrayOfNulls(size)
        }
    }
}
