/*
 * Keeps the signed-in state in shared preferences: the session, a token and the user as JSON. Each
 * change to the session or token, and logout, ends with Api.rebuildHttpClient, because the client
 * reads the session only when it is built.
 */
package it.quanolio.emplateshop.data.api

import com.google.gson.Gson
import it.quanolio.emplateshop.analytics.AnalyticsEvents
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.Token
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.viper.QuanolioShopApp

class Auth {
    companion object {
        fun newSession(session: Session) {
            QuanolioShopApp.sharedPrefs.edit()
                .putString(PrefKeys.SESSION.name, session.token)
                .apply()
            // apply() updates the in-memory prefs at once, so the rebuilt client already reads the
            // new session.
            Api.rebuildHttpClient()
        }

        private fun clearPrefs() {
            QuanolioShopApp.sharedPrefs.edit().clear().apply()
        }

        /**
         * Returns null when no user is stored; otherwise the JSON is parsed again on each call.
         */
        fun currentUser() : ShopUser? {
            return QuanolioShopApp.sharedPrefs.getString(PrefKeys.USER.name, null)
                ?.let {    Gson().fromJson(it, ShopUser::class.java) }
        }
        fun getSession(): String? {
            return QuanolioShopApp.sharedPrefs.getString(PrefKeys.SESSION.name, null)
        }

        fun getToken(): String? {
            return QuanolioShopApp.sharedPrefs.getString(PrefKeys.TOKEN.name, null)
        }

        fun logout() {
            // The user must be read before clearPrefs wipes it, since the analytics event needs
            // it.
            currentUser()?.let{
                AnalyticsEvents.loggedOut(it)
            }
            // Clearing every key also drops the stored shop id, so later requests carry no
            // X-Shop-Id.
            clearPrefs()
            Api.rebuildHttpClient()
            Reminders.disableReminders()
        }

        fun removeToken() {
            QuanolioShopApp.sharedPrefs.edit().remove(PrefKeys.TOKEN.name).apply()
            Api.rebuildHttpClient()
        }

        fun setUser(shopUser: ShopUser) {
            QuanolioShopApp.sharedPrefs.edit()
                .putString(PrefKeys.USER.name, Gson().toJson(shopUser))
                .apply()
        }

        fun shouldMigrateToSession(): Boolean {
            return getToken() != null;
        }

        fun useNewToken(token: Token) {
            QuanolioShopApp.sharedPrefs.edit()
                .putString(PrefKeys.TOKEN.name, token.content)
                .apply()
            Api.rebuildHttpClient()
        }

    }
}
