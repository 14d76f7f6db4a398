/*
 * Chain record with an id, a name and timestamps, which Gson reads from JSON and which Android
 * passes on through parcels. The parcel holds id, name, createdAt and updatedAt in that order, and
 * the constructor reads them back in the same order.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Chain(
    var id: Int = -1,
    val name: String = "",
    @SerializedName("created_at")
    var createdAt: Date? = null,
    @SerializedName("updated_at")
    var updatedAt: Date? = null
): Parcelable {
    /**
     * Compares all four properties one by one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Chain) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false

        return true
    }

    /**
     * Null timestamps add 0 to the hash, and the other fields are mixed in with a multiplier of
     * 31.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        return result
    }

    /**
     * The name is read with !!, so a null string in the parcel throws.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        name = parcel.readString()!!,
        createdAt = parcel.readSerializable() as Date?,
        updatedAt = parcel.readSerializable() as Date?,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeSerializable(createdAt)
        parcel.writeSerializable(updatedAt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Chain> {
        override fun createFromParcel(parcel: Parcel): Chain {
            return Chain(parcel)
        }

        override fun newArray(size: Int): Array<Chain?> {
            return arrayOfNulls(size)
        }
    }
}
