/*
 * Extension functions that turn network failures into messages for the UI and sort HTTP errors by
 * status range.
 */
package it.quanolio.emplateshop.data.api

import android.content.Context
import it.quanolio.emplateshop.R
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Only 5xx responses and unknown hosts get specific messages; a 404, for example, falls through to
 * the generic text.
 */
fun Throwable.toUiFriendlyError(context: Context): Throwable = when {
    this is HttpException && isServerError() ->
        Throwable(context.getString(R.string.error_server_try_again))

    this is UnknownHostException ->
        Throwable(context.getString(R.string.error_connection_try_again))

    else -> Throwable(context.getString(R.string.error_unknown))
}

/**
 * Both bounds are inclusive, so 400 and 499 count.
 */
fun HttpException.isClientError(): Boolean =
    this.code() in 400..499

fun HttpException.isServerError(): Boolean =
    this.code() in 500..599
