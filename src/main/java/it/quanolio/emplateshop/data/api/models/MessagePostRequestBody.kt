/*
 * Holds the conversation id, text and optional action of a message to post, and copies them
 * through a Parcel in a fixed order.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class MessagePostRequestBody(
        val conversation_id: Int = 0,
        val content: String,
        val action: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(conversation_id)
        parcel.writeString(content)
        // action may be null: writeString records that, and the reader restores it as null.
        // content is asserted non-null on read, so a null there throws.
        parcel.writeString(action)
    }

    override fun describeContents(): Int = 0


    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<MessagePostRequestBody> = object : Parcelable.Creator<MessagePostRequestBody> {
            override fun createFromParcel(`in`: Parcel): MessagePostRequestBody {
                return MessagePostRequestBody(`in`.readInt(),`in`.readString()!!,`in`.readString())
            }

            override fun newArray(size: Int): Array<MessagePostRequestBody?> {
                return arrayOfNulls(size)
            }
        }
    }

}
