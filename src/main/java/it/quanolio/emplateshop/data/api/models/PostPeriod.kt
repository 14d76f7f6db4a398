/*
 * A campaign period that parcels its id and both dates, the dates as Serializable, read back by
 * the Parcel constructor in write order.
 */
package it.quanolio.emplateshop.data.api.models

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

/**
 * One running period of a campaign, from start to stop.
 */
data class PostPeriod(
    var id: Int,
    var start: Date,
    var stop: Date
) : Parcelable {
    fun isActive(): Boolean {
        val now = Date()
        // Both ends are inclusive: with start 10:00 and stop 12:00, a now of exactly 12:00 is
        // active, 12:00:01 is not.
        return !now.before(start) && !now.after(stop)
    }

    fun isFuture(): Boolean {
        // Strictly after now, so a period starting this millisecond is not future.
        return start.after(Date())
    }

    constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        start = parcel.readSerializable() as Date,
        stop = parcel.readSerializable() as Date
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeSerializable(start)
        parcel.writeSerializable(stop)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostPeriod> {
        override fun createFromParcel(parcel: Parcel): PostPeriod {
            return PostPeriod(parcel)
        }

        override fun newArray(size: Int): Array<PostPeriod?> {
            return arrayOfNulls(size)
        }
    }
}
