/*
 * Names shared-preference keys. Callers use each constant's name as the stored key, so renaming a
 * constant leaves earlier saved values unreadable.
 */
package it.quanolio.emplateshop.data

enum class PrefKeys {
    REMINDERS,
    TOKEN,
    SESSION,
    TEST,
    USER,
    HAS_HAD_OPEN_CONVERSATIONS_KEY,
    SHOWN_RESERVABLE_CAMPAIGN_GUIDE,
    PARAMETERS,
    PARAMETERS_OPTIONS,
    CNC_REPLIED,
    CNC_REMINDER_SHOWN,
    POST_CATEGORIES_IDS,
    POST_CATEGORIES,
    FIRST_LAUNCH,
    HAS_CRASHED,
    HAS_SHOWN_RATINGS,
    SHOP_ID,
    MANAGABLE_SHOP,
    HAS_MORE_SHOPS_TO_MANAGE,
    SHOW_RESERVABLE_CAMPAIGN_GUIDE_UP
}
