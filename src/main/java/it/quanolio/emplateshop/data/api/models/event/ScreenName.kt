/*
 * Lists the screens an Event can name; each value string is the same as its constant's name.
 */
package it.quanolio.emplateshop.data.api.models.event

enum class ScreenName(val value: String) {
    OVERVIEW_ACTIVE("OVERVIEW_ACTIVE"),
    OVERVIEW_UPCOMING("OVERVIEW_UPCOMING"),
    OVERVIEW_EXPIRED("OVERVIEW_EXPIRED"),
    CAMPAIGN("CAMPAIGN"),
    CONVERSATIONS("CONVERSATIONS"),
    CONVERSATION("CONVERSATION"),
    SETTINGS("SETTINGS")
}
