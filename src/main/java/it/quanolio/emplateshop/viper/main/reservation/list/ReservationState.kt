/*
 * Lists reservation states with the wire strings they stand for. The companion object tells
 * whether a raw state string is one of the four final states.
 */
package it.quanolio.emplateshop.viper.main.reservation.list

enum class ReservationState(val state: String) {
    WAITING_FOR_SHOP("WAITING_FOR_SHOP") ,
    WAITING_FOR_GUEST("WAITING_FOR_GUEST"),
    READY_FOR_PICKUP("READY_FOR_PICKUP"),
    READY_FOR_PICKUP_WAITING_FOR_SHOP("RFP_WFS"),
    PICKED_UP("PICKED_UP"),
    NOT_PICKED_UP("NOT_PICKED_UP"),
    GUEST_CANCELED("GUEST_CANCELED"),
    SHOP_DECLINED("SHOP_DECLINED"),
    UNKNOWN("UNKNOWN");

    companion object{
        /**
         * Matching compares state strings, not enum names, so READY_FOR_PICKUP_WAITING_FOR_SHOP
         * must be looked up as "RFP_WFS".
         */
        var resolved = arrayOf(SHOP_DECLINED.state, GUEST_CANCELED.state, NOT_PICKED_UP.state, PICKED_UP.state)
        fun isResolved(reservationState: String) : Boolean{
            return resolved.contains(reservationState)
        }
    }
}
