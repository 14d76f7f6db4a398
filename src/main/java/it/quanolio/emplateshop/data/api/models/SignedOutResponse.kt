package it.quanolio.emplateshop.data.api.models

/**
 * Sign out specific response.
 *
 * @property status response status
 */
data class SignedOutResponse (
        val status: String?
)
