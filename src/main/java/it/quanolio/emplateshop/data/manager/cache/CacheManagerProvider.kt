/*
 * Implements CacheManager on top of SharedPreferences, reading strings directly and writing each
 * value in its own editor session.
 */
package it.quanolio.emplateshop.data.manager.cache

import android.content.SharedPreferences

class CacheManagerProvider(
        private val sharedPreferences: SharedPreferences
) : CacheManager {

    override fun getString(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    override fun saveString(value: String, key: String) {
        with (sharedPreferences.edit()) {
            putString(key, value)
            // apply() writes to disk asynchronously, but a read right after it already sees the
            // new value in memory.
            apply()
        }
    }

}
