package it.quanolio.emplateshop.data

/**
 * Pairs each push-notification key with the literal string used in payloads or intents.
 */
enum class PushNotificationKeys(val value: String) {
    EXTRA_PUSHED_CONVERSATION_ID("EXTRA_PUSHED_CONVERSATION_ID"),
    CONVERSATION_ID("conversation_id"),
    MESSAGE("message"),
    ACTION_CONVERSATION_MSG_UPDATED("ACTION_CONVERSATION_MSG_UPDATED")
}
