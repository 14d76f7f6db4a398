/*
 * A conversation as read from JSON; Message maps updated_at onto updatedAt through Gson, while the
 * other fields keep their snake_case JSON names as property names.
 */
package it.quanolio.emplateshop.data.api.models

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * A conversation with its guest and messages.
 */
data class ReservationDetails(
    val id: Int,
    val state: String,
    val guest: Guest,
    val messages: List<Message>?
) {
    data class Message(
        val content: String?,
        @SerializedName("updated_at")
        val updatedAt: Date?,
        val post: Post?,
        val sender_type: String?
    )

    data class Guest(
        val first_name: String,
        val full_name: String,
        val phone: String?
    )
}
