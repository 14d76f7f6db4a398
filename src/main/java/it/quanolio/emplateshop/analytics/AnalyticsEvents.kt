/*
 * Sends login analytics to Firebase and keeps a shop user's Firebase Cloud Messaging topic
 * subscriptions in step with their session. On login it sets the user id and user properties
 * (mall, shop, reminder time and weekdays) and logs the standard LOGIN event with organization and
 * shop ids. It then subscribes to three topics, while logout unsubscribes from them. Both paths
 * build the topic names through one shared helper, so the names they use match.
 */
package it.quanolio.emplateshop.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.viper.QuanolioShopApp

class AnalyticsEvents {
    companion object {
        // Applies the function to the user, shop and mall messaging topics
        private fun runOnTopics(shopUser: ShopUser, functionToApply: (topic: String) -> Unit) {
            // A user with id 7 in shop 3 of organization 2 gives the topics user_7, shop_3 and
            // mall_2.
            listOf(topicKeyShopUser + shopUser.id,
                    topicKeyShop + shopUser.shop.id,
                    topicKeyMall + shopUser.shop.organization.id).forEach(functionToApply)
        }

        fun loggedIn(shopUser: ShopUser) {
            FirebaseAnalytics.getInstance(QuanolioShopApp.appContext()).apply {
                setUserId(shopUser.id.toString())
                setUserProperty("mall", shopUser.shop.organization.name)
                setUserProperty("shop", shopUser.shop.name)
                setUserProperty("shop_user_id", shopUser.id.toString())

                // Reminder settings are read from local storage at login time, so later changes to
                // them are not reflected in these properties.
                val reminders = Reminders.getReminders()

                setUserProperty("reminder_time", Dateformatter.timeOfDay(reminders.timeOfDay))
                setUserProperty("reminder_date", reminders.weekDaysAsString(QuanolioShopApp.appContext()))

                val params = Bundle().apply {
                    putInt("organization_id", shopUser.shop.organization.id)
                    putInt("shop_id", shopUser.shop.id)
                }
                logEvent(FirebaseAnalytics.Event.LOGIN, params)
            }

            val instance: FirebaseMessaging = FirebaseMessaging.getInstance()
            runOnTopics(shopUser) { topic ->
                instance.subscribeToTopic(topic)
            }
        }

        /**
         * Only the ids on the given user select the topics, so if its shop or organization id
         * differs from the one used at login, the earlier topics stay subscribed.
         */
        fun loggedOut(shopUser: ShopUser) {
            val instance: FirebaseMessaging = FirebaseMessaging.getInstance()
            runOnTopics(shopUser) { topic ->
                instance.unsubscribeFromTopic(topic)
            }
        }
    }
}

private const val topicKeyShopUser = "user_"
private const val topicKeyShop = "shop_"
private const val topicKeyMall = "mall_"
