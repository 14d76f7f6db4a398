package it.quanolio.emplateshop.viper.login

import retrofit2.HttpException

/**
 * The range is inclusive: 400 and 499 are true, 500 is false.
 */
fun HttpException.isClientException(): Boolean = code() in 400..499

private fun HttpException.isServerException(): Boolean = code() in 500..599
