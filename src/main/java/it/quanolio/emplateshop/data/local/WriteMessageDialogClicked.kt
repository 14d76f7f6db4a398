/*
 * Pairs an Activity with the MessageAction the user selected, as one immutable value.
 */
package it.quanolio.emplateshop.data.local

import android.app.Activity

import it.quanolio.emplateshop.viper.main.reservation.list.MessageAction

data class WriteMessageDialogClicked(
        val activity: Activity,
        val selectedAction: MessageAction
)
