/*
 * Wraps a single value of any type T as view in a data class.
 */
package it.quanolio.emplateshop.data.local

data class ViewClick<T>(val view: T)
