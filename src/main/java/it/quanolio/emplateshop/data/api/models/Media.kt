/*
 * Describes a media item by its urls and pixel size, derives an aspect ratio from that size, and
 * fits the item into a square box. Parcel fields are written and read back in matching order, with
 * Urls nested between filetype and width.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

data class Media(
        var id: Int,
        var filetype: String,
        var urls: Urls,
        var width: Int,
        var height: Int
) : Parcelable {
    /**
     * Falls back to 15:8 when either dimension is zero or negative, so the scaling methods never
     * divide by zero.
     */
    val aspectRatio: Float
        get() = if (width > 0 && height > 0) width.toFloat() / height.toFloat() else 15f / 8f

    /**
     * For 1600x800 the ratio is 2.0, so a 100 box gives a width of min(100, 200) = 100, and
     * scaledHeight gives min(100, 50) = 50.
     */
    fun scaledWidth(squareSize: Int): Int {
        return Math.min(squareSize, (squareSize * aspectRatio).toInt())
    }

    fun scaledHeight(squareSize: Int): Int {
        return Math.min(squareSize, (squareSize / aspectRatio).toInt())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(filetype)
        urls.writeToParcel(parcel, 0)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = object : Parcelable.Creator<Media> {
            override fun createFromParcel(parcel: Parcel): Media {
                return Media(
                        parcel.readInt(),
                        parcel.readString()!!,
                        Urls.CREATOR.createFromParcel(parcel),
                        parcel.readInt(), parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Media?> {
                return arrayOfNulls(size)
            }
        }
    }
}
