/*
 * Wraps a single text item, inflated from a layout, as a string-valued tag. Its value is the
 * item's text, and a registered listener is told about each click along with that text.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.tags

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.ITag
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.SelectedOptionsListener

import kotlinx.android.synthetic.main.selected_options_list_item.view.*

class SelectedOptionsTag : LinearLayout, ITag<String> {

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        // Passing true attaches the inflated item to this LinearLayout, so the synthetic
        // selected_options_item lookup used below finds the child inside it.
        LayoutInflater.from(context).inflate(R.layout.selected_options_list_item, this, true)
    }

    override fun setSelectedParameterOptionsListener(listener: SelectedOptionsListener) {
        // The text is read when the click happens, so a later setValue changes what the listener
        // receives.
        selected_options_item.setOnClickListener { view ->
            listener.onOptionClicked(view, selected_options_item.text.toString())
        }
    }

    override fun getValue(): String {
        return selected_options_item.text.toString()
    }

    override fun setValue(value: String) {
        selected_options_item.text = value
    }
}
