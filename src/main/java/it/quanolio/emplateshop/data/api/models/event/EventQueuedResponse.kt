/*
 * Gson model of a reply holding a code, status text and Event records.
 */
package it.quanolio.emplateshop.data.api.models.event

data class EventQueuedResponse(
    val code: Int,
    val status: String,
    val body: List<Event>
)
