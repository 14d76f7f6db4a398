/*
 * Pairs a JWT string with a type that defaults to "shop-users".
 */
package it.quanolio.emplateshop.data.api.models.input

data class MigrateBundle(
        val jwt: String,
        val type: String = "shop-users"
)
