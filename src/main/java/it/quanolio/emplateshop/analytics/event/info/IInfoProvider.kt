package it.quanolio.emplateshop.analytics.event.info

/**
 * Used to provide info used to populate Events
 */
interface IInfoProvider {

    /**
     * Returns the OS version
     */
    fun getOsVersion(): String

    /**
     * Returns the device name
     */
    fun getDeviceName(): String

    /**
     * Returns if notifications are enabled
     */
    fun notificationsAllowed(): Boolean

    /**
     * Returns if user is logged in
     */
    fun isLoggedIn(): Boolean
}
