/*
 * Wraps an Int type value in a value-compared data class.
 */
package it.quanolio.emplateshop.data.local

data class ConversationTabClicked(val type: Int)
