/*
 * Maps any throwable to an Action after logging it at debug level: a Retrofit HTTP 401 response
 * gives LogOut, and everything else, including other HTTP codes and non-HTTP errors, gives
 * Continue.
 */
package it.quanolio.emplateshop.data.manager.error

import retrofit2.HttpException

import timber.log.Timber

class ErrorHandler : IErrorHandler {

    /**
     * Input that is not an HttpException makes the as? cast yield null, so the apply block is
     * skipped and false is returned.
     */
    private fun isUnauthorized(throwable: Throwable): Boolean {
        (throwable as? HttpException)?.apply {
            if (code() == 401) {
                return true
            } else {
                return false
            }
        }
        return false
    }

    override fun onError(throwable: Throwable): Action {
        Timber.d(throwable, "an error got to the error handler")
        if (isUnauthorized(throwable)) {
            return Action.LogOut
        } else {
            return Action.Continue
        }
    }

}
