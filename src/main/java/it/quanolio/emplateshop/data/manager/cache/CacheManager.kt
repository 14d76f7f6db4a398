/*
 * Declares key-based string storage, where reads fall back to a default supplied by the caller.
 */
package it.quanolio.emplateshop.data.manager.cache

interface CacheManager {

    fun getString(key: String, defaultValue: String? = null): String?

    fun saveString(value: String, key: String)

}
