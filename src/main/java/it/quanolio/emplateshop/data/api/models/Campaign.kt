/*
 * Campaign model that Gson fills from snake_case JSON through its SerializedName keys, and that
 * Android passes between components as a Parcelable. Its status checks look only at its post
 * periods and post fields. The parcel constructor must read values in exactly the order
 * writeToParcel writes them. Nested periods, categories, fields and the thumbnail are written by
 * their own writeToParcel and read back through their own CREATOR. Equality and hashing cover
 * every constructor property.
 */
package it.quanolio.emplateshop.data.api.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

@SuppressLint("ParcelCreator")
data class Campaign(
    var id: Int = -1,
    var name: String = "",
    var postperiods: MutableList<PostPeriod> = mutableListOf(),
    var postcategories: MutableList<PostCategory> = mutableListOf(),
    var postfields: MutableList<PostField> = mutableListOf(),
    var thumbnail: Media? = null,
    var collectible: Boolean = false,
    var views: Int = 0,
    @SerializedName("mall_visits")
    var mallVisits: Int? = null,
    var redemptions: Int = 0,
    var parameters: Map<String, List<String>> = mutableMapOf(),
    @SerializedName("author_type")
    var authorType: AuthorType? = null,
    var approved: Boolean = true,
    @SerializedName("created_at")
    var createdAt: Date? = null,
    @SerializedName("updated_at")
    var updatedAt: Date? = null,
    @SerializedName("deleted_at")
    var deletedAt: Date? = null
): Parcelable {
    // A campaign without any period counts as active
    fun isActive(): Boolean {
        return postperiods.isEmpty() || this.postperiods.any { it.isActive() }
    }

    /**
     * A campaign with no periods already counts as active, so it can never be future; otherwise at
     * least one period must report future while none is active.
     */
    fun isFuture(): Boolean {
        return !isActive() && this.postperiods.any { it.isFuture() }
    }

    fun isValidToEdit(): Boolean {
        // The size check runs first, so an empty postfields list is never indexed; editing needs
        // exactly one field with type id 6 and exactly one period.
        return (postfields.size == 1 && postfields[0].postFieldTypeId == 6 && postperiods.size == 1)
    }

    /**
     * Lists are compared element by element, so the same periods in a different order make two
     * campaigns unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Campaign) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (postperiods != other.postperiods) return false
        if (postcategories != other.postcategories) return false
        if (postfields != other.postfields) return false
        if (thumbnail != other.thumbnail) return false
        if (collectible != other.collectible) return false
        if (views != other.views) return false
        if (mallVisits != other.mallVisits) return false
        if (redemptions != other.redemptions) return false
        if (parameters != other.parameters) return false
        if (authorType != other.authorType) return false
        if (approved != other.approved) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (deletedAt != other.deletedAt) return false

        return true
    }

    /**
     * Uses the same fields as equals: null nullable fields add 0 and booleans add 1 or 0, with
     * each step multiplied by 31.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + postperiods.hashCode()
        result = 31 * result + postcategories.hashCode()
        result = 31 * result + postfields.hashCode()
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (if (collectible) 1 else 0)
        result = 31 * result + views
        result = 31 * result + (mallVisits?.hashCode() ?: 0)
        result = 31 * result + redemptions
        result = 31 * result + parameters.hashCode()
        result = 31 * result + (authorType?.hashCode() ?: 0)
        result = 31 * result + (if (approved) 1 else 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        result = 31 * result + (deletedAt?.hashCode() ?: 0)
        return result
    }

    /**
     * Each list is read as a count followed by that many items, and each nullable object as a 1 or
     * 0 flag followed by the value only when the flag is 1. A null name in the parcel throws at
     * the !! cast.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        name = parcel.readString()!!,
        postperiods = MutableList(parcel.readInt()) { PostPeriod.CREATOR.createFromParcel(parcel) },
        postcategories = MutableList(parcel.readInt()) { PostCategory.CREATOR.createFromParcel(parcel) },
        postfields = MutableList(parcel.readInt()) { PostField.CREATOR.createFromParcel(parcel) },
        thumbnail = if (parcel.readInt() != 0) Media.CREATOR.createFromParcel(parcel) else null,
        collectible = parcel.readInt() != 0,
        views = parcel.readInt(),
        mallVisits = if (parcel.readInt() != 0) parcel.readInt() else null,
        redemptions = parcel.readInt(),
        parameters = LinkedHashMap<String, List<String>>().apply {
            // Each entry is read as a key and then a string list, and a null list becomes empty;
            // LinkedHashMap keeps the entries in the order they were written.
            repeat(parcel.readInt()) { put(parcel.readString()!!, parcel.createStringArrayList().orEmpty()) }
        },
        authorType = if (parcel.readInt() != 0) AuthorType.valueOf(parcel.readString()!!) else null,
        approved = parcel.readInt() != 0,
        createdAt = parcel.readSerializable() as Date?,
        updatedAt = parcel.readSerializable() as Date?,
        deletedAt = parcel.readSerializable() as Date?,
    )

    /**
     * For example, two periods are written as 2 and then each period in turn, which is the count
     * the constructor uses to size its list.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(postperiods.size)
        for (postperiod in postperiods) {
            postperiod.writeToParcel(parcel, 0)
        }
        parcel.writeInt(postcategories.size)
        for (postcategory in postcategories) {
            postcategory.writeToParcel(parcel, 0)
        }
        parcel.writeInt(postfields.size)
        for (postfield in postfields) {
            postfield.writeToParcel(parcel, 0)
        }
        // The flag 1 is followed by the media, while 0 is written alone.
        if (thumbnail != null) {
            parcel.writeInt(1)
            thumbnail!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (collectible) 1 else 0)
        parcel.writeInt(views)
        // For example, null writes only 0, and 42 writes 1 and then 42.
        if (mallVisits != null) {
            parcel.writeInt(1)
            parcel.writeInt(mallVisits!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(redemptions)
        // The entry count comes first, then key and list pairs in the map's iteration order.
        parcel.writeInt(parameters.size)
        for (parameter in parameters) {
            parcel.writeString(parameter.key)
            parcel.writeStringList(parameter.value)
        }
        // The enum is stored by its name and restored with valueOf, which throws for a name no
        // constant has.
        if (authorType != null) {
            parcel.writeInt(1)
            parcel.writeString(authorType!!.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (approved) 1 else 0)
        // The dates are written as Serializable and may be null; the constructor casts each back
        // to Date?.
        parcel.writeSerializable(createdAt)
        parcel.writeSerializable(updatedAt)
        parcel.writeSerializable(deletedAt)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Other models reading a Campaign, and the Parcelable framework, create instances through this
     * CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Campaign> {
        override fun createFromParcel(parcel: Parcel): Campaign {
            return Campaign(parcel)
        }

        override fun newArray(size: Int): Array<Campaign?> {
            return arrayOfNulls(size)
        }
    }
}
