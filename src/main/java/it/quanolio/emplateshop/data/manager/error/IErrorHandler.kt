/*
 * Turns a caught throwable into the Action the caller should take.
 */
package it.quanolio.emplateshop.data.manager.error

interface IErrorHandler {
    fun onError(throwable: Throwable): Action
}
