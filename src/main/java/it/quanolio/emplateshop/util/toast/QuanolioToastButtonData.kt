/*
 * Pairs a string resource label with the click listener for one toast button.
 */
package it.quanolio.emplateshop.util.toast

import android.view.View
import androidx.annotation.StringRes

data class QuanolioToastButtonData (
    @StringRes
    val messageRes: Int,
    val onClickListener: View.OnClickListener
)
