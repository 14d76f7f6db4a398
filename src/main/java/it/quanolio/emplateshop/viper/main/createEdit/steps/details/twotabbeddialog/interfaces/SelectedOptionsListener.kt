/*
 * Callback that tag views call with the clicked view and that view's option text.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces

import android.view.View

interface SelectedOptionsListener {
    fun onOptionClicked(view: View, option: String)
}
