/*
 * Author kinds that Gson maps from JSON strings of the same name.
 */
package it.quanolio.emplateshop.data.api.models

import com.google.gson.annotations.SerializedName

enum class AuthorType {
    @SerializedName("Chain")
    Chain,
    @SerializedName("ShopUser")
    ShopUser,
    @SerializedName("User")
    User
}
