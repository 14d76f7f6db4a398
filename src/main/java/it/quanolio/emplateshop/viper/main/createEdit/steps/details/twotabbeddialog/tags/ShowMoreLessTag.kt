/*
 * Acts as a string-valued toggle tag. Each click on the text button flips it between a more and a
 * less state, swaps the end-side icon to match, and then reports the button's text to the
 * listener. The button reference is looked up once in the constructor after inflation, and the
 * state starts as not showing less.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.tags

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.ITag
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.SelectedOptionsListener

class ShowMoreLessTag : LinearLayout, ITag<String> {

    /**
     * False until the first click, and each click inverts it.
     */
    private var showLess: Boolean

    private val parameterButton: TextView

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.show_more_less_options_tag, this, true)
        parameterButton = findViewById(R.id.show_more_less_item)
        showLess = false
    }

    override fun setSelectedParameterOptionsListener(listener: SelectedOptionsListener) {
        // Only the right drawable slot is set; the zeros clear the start, top and bottom slots.
        parameterButton.setOnClickListener { view ->
            if (showLess) {
                showLess = false
                parameterButton.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.item_stock_manag_more,
                    0
                )
            } else {
                showLess = true
                parameterButton.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.item_stock_manag_less,
                    0
                )
            }
            // This runs after the toggle, but it passes the label text rather than showLess. The
            // listener therefore gets the same value in both states unless setValue has changed
            // the text.
            listener.onOptionClicked(view, getValue())
        }
    }

    override fun getValue(): String {
        return parameterButton.text.toString()
    }

    override fun setValue(value: String) {
        parameterButton.text = value
    }
}
