/*
 * Wraps a button id as an Int in a value-compared data class.
 */
package it.quanolio.emplateshop.data.local

data class ButtonClick(val buttonId: Int)
