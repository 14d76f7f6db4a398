/*
 * Gson model of one analytics event. @SerializedName maps most properties to snake_case JSON keys,
 * while platform, timestamp and duration keep their property names. Action, login state, versions,
 * device and notification permission are required; the screen, campaign, conversation and shop
 * context are optional and default to null.
 */
package it.quanolio.emplateshop.data.api.models.event

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * timestamp defaults to Date() at construction, so a copy() keeps the original time unless it is
 * passed in.
 */
data class Event(
    @SerializedName("type")
    val action: EventType,
    val platform: String = "ANDROID",

    @SerializedName("logged_in")
    val loggedIn: Boolean,

    @SerializedName("app_version")
    val softwareVersion: String,

    @SerializedName("os_version")
    val osVersion: String,

    @SerializedName("device_name")
    val deviceName: String,

    @SerializedName("notifications_allowed")
    val notificationsAllowed: Boolean,

    @SerializedName("screen")
    val screenName: ScreenName? = null,

    @SerializedName("campaign_name")
    val campaignName: String? = null,

    @SerializedName("campaign_id")
    val campaignId: Int? = null,

    @SerializedName("conversation_id")
    val conversationId: Int? = null,

    @SerializedName("shop_id")
    val shopId: Int? = null,

    @SerializedName("shop_name")
    val shopName: String? = null,
    val timestamp: Date = Date(),
    val duration: Long? = null
)
