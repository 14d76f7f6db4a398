package it.quanolio.emplateshop.data.api.models

import java.util.Date

/**
 * One conversation in the reservation lists.
 */
data class Reservation(
    val id: Int,
    val guest_name: String?,
    val guest_full_name: String?,
    val post_name: String?,
    val thumbnail: Media?,
    val state: String,
    val pickup_deadline: Date?
)
