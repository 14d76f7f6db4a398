/*
 * Holds an email and password pair in a data class.
 */
package it.quanolio.emplateshop.data.local

data class LoginBundle(val email: String, val password: String)
