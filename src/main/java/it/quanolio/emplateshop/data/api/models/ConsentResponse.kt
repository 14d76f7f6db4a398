/*
 * Response model carrying only a nullable consent type string.
 */
package it.quanolio.emplateshop.data.api.models

data class ConsentResponse(
    val type: String?
)
