/*
 * Keeps click-and-collect state as boolean flags in the app's shared preferences, using PrefKeys
 * constant names as keys. Each flag defaults to false until its flag method writes true. Writes
 * use apply, which stores the value in memory at once and writes to disk in the background. The
 * enabled state comes from the signed-in user's shop rather than from preferences.
 */
package it.quanolio.emplateshop.data

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.viper.QuanolioShopApp

class ClickAndCollect {
    companion object {
        fun hasShownReminder(): Boolean {
            return QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.CNC_REMINDER_SHOWN.name, false)
        }

        fun flagHasShownReminder(){
            QuanolioShopApp.sharedPrefs.edit().putBoolean(PrefKeys.CNC_REMINDER_SHOWN.name, true).apply()
        }

        fun userHasReplied(): Boolean {
            return QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.CNC_REPLIED.name, false)
        }

        fun flagUserReplied() {
            QuanolioShopApp.sharedPrefs.edit().putBoolean(PrefKeys.CNC_REPLIED.name, true).apply()

        }

        fun isEnabled(): Boolean {
            // Returns false when there is no current user, no shop, or a null flag.
            return Auth.currentUser()?.shop?.cncEnabled?: false
        }

        fun flagShownOnboarding() {
            QuanolioShopApp.sharedPrefs.edit().putBoolean(PrefKeys.SHOWN_RESERVABLE_CAMPAIGN_GUIDE.name, true).apply()
        }

        /**
         * Counts the guide as shown either once flagShownOnboarding has run or when
         * SHOW_RESERVABLE_CAMPAIGN_GUIDE_UP is stored as false. A missing key defaults to true, so
         * it does not suppress the guide.
         */
        fun hasShownOnboarding(): Boolean {
            return QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.SHOWN_RESERVABLE_CAMPAIGN_GUIDE.name, false)
                    || !QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.SHOW_RESERVABLE_CAMPAIGN_GUIDE_UP.name, true)
        }
    }
}
