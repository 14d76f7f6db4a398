/*
 * Page for a free-text parameter, which needs only a name. createInstance stores its arguments in
 * companion fields, and inflateLayout copies them into the base fragment. The name is prefilled
 * when a parameter is being edited.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Parameter

class FreeTextDialogLayout: ParameterNameFragment() {

    companion object{
        var parameter: Parameter? = null
        var invalidNamesArray = listOf<String>()

        /**
         * Arguments are kept in shared companion fields, so the latest call wins for every
         * instance; call this before the fragment inflates.
         */
        fun createInstance(parameter: Parameter?, invalidNamesArray: List<String>): FreeTextDialogLayout{
            this.invalidNamesArray =  invalidNamesArray
            this.parameter = parameter
            return FreeTextDialogLayout()
        }
    }

    override fun inflateLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.free_text_layout, container, false)

        parameter?.parameterTitle?.let { super.setParameterNameValue(it) }
        super.setInvalidNames(invalidNamesArray)

        return v
    }

    /**
     * Only a name not in use is required, since a free-text parameter has no options to check.
     */
    override fun isValid(): Boolean {
        return getParameterNameValue().isNotEmpty() && !getInvalidNames().contains(getParameterNameValue())
    }


}
