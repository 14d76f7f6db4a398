/*
 * Shows a label and its value together, or hides both, and adds short visibility setters for
 * views.
 */
package it.quanolio.emplateshop.util

import android.view.View
import android.widget.TextView

fun showIfAvailable(textToShow: String?, labelView: View, textView: TextView): Boolean {
    // Whitespace-only text counts as missing; "  " hides both views, returns false and leaves the
    // old text in textView.
    if (textToShow != null && textToShow.trim() != "") {
        labelView.visible()
        textView.visible()
        textView.text = textToShow
        return true
    } else {
        labelView.gone()
        textView.gone()
        return false
    }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}
