package it.quanolio.emplateshop.data.api.models

/** Represents an authentication token.
 *
 * @property content token value
 * @property expires token expiration
 */
data class Token (
        val content: String,
        val expires: String
)
