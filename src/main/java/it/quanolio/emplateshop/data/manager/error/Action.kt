/*
 * Lists the two outcomes the error handler can report: sign out or carry on.
 */
package it.quanolio.emplateshop.data.manager.error

sealed class Action {
    object LogOut: Action()
    object Continue: Action()
}
