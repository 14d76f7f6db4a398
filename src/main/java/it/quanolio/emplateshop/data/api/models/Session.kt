package it.quanolio.emplateshop.data.api.models

/** Represents an user session.
 *
 * @property token token to be used for authentication
 */
data class Session (
        val token: String
)
