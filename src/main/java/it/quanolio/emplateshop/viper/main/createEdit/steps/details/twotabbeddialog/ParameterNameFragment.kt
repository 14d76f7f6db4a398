/*
 * Provides a base fragment for entering a parameter name: a subclass supplies the layout and its
 * own isValid rule, while this class finds the name field, prefills it and checks every edit.
 * Callers set the starting name and the list of taken names before the view is built. Each edit
 * then trims the text, stores it, shows or clears an error on the surrounding text input layout,
 * and reports isValid() to the listener. The keyboard helpers need onCreateView to have run first,
 * because they use the lateinit field.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import it.quanolio.emplateshop.R

@Suppress("unused")
abstract class ParameterNameFragment : Fragment() {
    /**
     * Assigned in onCreateView from R.id.input_parameter_name; reading it before that throws
     * because it is lateinit.
     */
    lateinit var parameterNameInput: EditText
    abstract fun inflateLayout(inflater: LayoutInflater, container: ViewGroup?): View
    abstract fun isValid(): Boolean
    /**
     * Holds the trimmed text of the field; a value set before onCreateView is shown as the initial
     * text.
     */
    private var parameterNameValue: String = ""
    /**
     * Names that trigger the already-in-use error; matching is exact and case-sensitive, so "size"
     * passes when "Size" is listed.
     */
    private var invalidNames: List<String> = listOf()
    private var listener: OnParameterEditedListener? = null

    interface OnParameterEditedListener {
        fun onParameterChanged(isParameterValid: Boolean)
    }

    fun getListener() = listener

    fun setListener(listener: OnParameterEditedListener?) {
        this.listener = listener
    }

    fun getParameterNameValue() = parameterNameValue

    fun setParameterNameValue(name: String) {
        this.parameterNameValue = name
    }

    fun getInvalidNames() = invalidNames

    fun setInvalidNames(invalidNames: List<String>) {
        this.invalidNames = invalidNames
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    fun getParameterNameInputClearFocusAndHideKeyboard() {
        if (activity != null) {
            val imm =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(parameterNameInput.windowToken, 0)
            parameterNameInput.clearFocus()
        }
    }

    fun getParameterNameInputFocusedAndShowKeyboard() {
        parameterNameInput.requestFocus()
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(parameterNameInput, InputMethodManager.SHOW_IMPLICIT)
    }

    fun getParameterNameInputValue(): EditText {
        return parameterNameInput
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflateLayout(inflater, container)
        parameterNameInput = rootView.findViewById(R.id.input_parameter_name)

        if (parameterNameValue.isNotEmpty()) {
            parameterNameInput.setText(parameterNameValue)
            // Puts the cursor after the prefilled text, for example at index 4 for "Size".
            parameterNameInput.setSelection(parameterNameInput.text.toString().length)
        }

        parameterNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // no op
            }

            override fun afterTextChanged(editable: Editable) {
                // Trimming means "  Size " is stored and checked as "Size".
                parameterNameValue = editable.toString().trim()
                val parameterInput: TextInputLayout =
                    rootView.findViewById(R.id.text_input_parameter_layout)
                isParameterNameValid(parameterNameValue, parameterInput)
                // The listener gets the subclass's isValid() result, which is computed separately
                // from the error message chosen above.
                listener?.onParameterChanged(isValid())
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // no op
            }
        })
        return rootView
    }

    /**
     * Picks exactly one message: empty text gives the required message, a name found in
     * invalidNames gives the in-use message, and otherwise an empty string is set, which clears
     * any error the layout shows.
     */
    fun isParameterNameValid(parameterNameInput: String, textErrorView: TextInputLayout) {
        val error: String = when {
            parameterNameInput.isEmpty() -> {
                getString(R.string.title_required)
            }
            invalidNames.contains(parameterNameInput) -> {
                getString(R.string.already_in_use)
            }
            else -> {
                ""
            }
        }
        textErrorView.error = error
    }
}
