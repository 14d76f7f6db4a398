/*
 * Maps a raw reservation state string to the ordered list of message actions offered for it. Each
 * action holds an API action string plus string resources for its button, dialog title and
 * optional dialog body. fromState matches the raw state against ReservationState codes, so the two
 * enums must agree on those strings.
 */
package it.quanolio.emplateshop.viper.main.reservation.list

import it.quanolio.emplateshop.R

/**
 * content is null for SHOP_MESSAGE, so callers building a dialog must handle the case with no body
 * text.
 */
enum class MessageAction(val messageAction: String, val buttonTitle: Int, val dialogTitle: Int, var content: Int?) {

    //Waiting for me
    ITEM_AVAILABLE("ITEM_AVAILABLE", R.string.action_item_available, R.string.action_item_available_title, R.string.action_item_available_content),
    ITEM_NOT_AVAILABLE("ITEM_NOT_AVAILABLE", R.string.action_item_not_available, R.string.action_item_not_available_title, R.string.action_item_not_available_content),
    SHOP_DECLINE("SHOP_DECLINE", R.string.action_shop_decline, R.string.action_shop_decline_title, R.string.action_shop_decline_content),

    //Awaiting Your Item
    PICKED_UP("PICKED_UP", R.string.action_picked_up, R.string.action_picked_up_title, R.string.action_picked_up_content),
    SHOP_MESSAGE("SHOP_MESSAGE", R.string.action_shop_message, R.string.action_shop_message_title, null),
    NOT_PICKED_UP("NOT_PICKED_UP", R.string.action_not_picked_up, R.string.action_not_picked_up_title, R.string.action_not_picked_up_content);

    companion object {
        fun fromState(stateItem: String): List<MessageAction> {
            val actions = mutableListOf<MessageAction>()

            // Only the two waiting states and the two ready-for-pickup states are matched;
            // resolved, unknown or unrecognised strings fall to else and return an empty list.
            when(stateItem) {

                ReservationState.WAITING_FOR_SHOP.state,ReservationState.WAITING_FOR_GUEST.state -> {
                    actions.add(ITEM_AVAILABLE)
                    actions.add(ITEM_NOT_AVAILABLE)
                }

                ReservationState.READY_FOR_PICKUP.state, ReservationState.READY_FOR_PICKUP_WAITING_FOR_SHOP.state -> {
                    actions.add(PICKED_UP)
                    actions.add(NOT_PICKED_UP)
                    actions.add(SHOP_DECLINE)
                }

                else -> return actions
            }

            // Reached only from a matched branch. For example, "RFP_WFS" yields PICKED_UP,
            // NOT_PICKED_UP, SHOP_DECLINE and then SHOP_MESSAGE, in that order.
            actions.add(SHOP_MESSAGE)
            return actions
        }
    }
}
