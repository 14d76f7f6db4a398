package it.quanolio.emplateshop.data.api.models

/**
 * The campaign a message refers to.
 */
data class Post(
    val name: String?,
    val url: String?,
    val thumbnail: Media?
)
