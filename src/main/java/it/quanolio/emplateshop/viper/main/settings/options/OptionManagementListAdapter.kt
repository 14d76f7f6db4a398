/*
 * Shows a list of option strings, each with a checkbox, and tracks which ones the user has
 * checked. The adapter holds one selectionList shared by all view holders. Each holder reads it on
 * bind to set its checkbox, and toggles it when the row or the checkbox is tapped. It then reports
 * the new checked state to the listener. Callers read the result through checkedItemCount or
 * getSelectedOptions.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import it.quanolio.emplateshop.R

import kotlinx.android.synthetic.main.options_managment_item.view.*

class OptionManagementListAdapter(private val options: List<String>, private val listener: OptionClickListener) : RecyclerView.Adapter<OptionManagementListAdapter.OptionViewHolder>() {




    interface OptionClickListener {

        fun onOptionCheckBoxClicked(view: View, isChecked: Boolean)
    }

    // Selection is keyed by the option text, so two equal strings in options share one checked
    // state.
    var selectionList = arrayListOf<String>()

    val checkedItemCount: Int
        get() = selectionList.size

    override fun getItemCount(): Int = options.size

    // Returns the selectionList reference itself, so later toggles show up in a list a caller
    // already holds.
    fun getSelectedOptions(): List<String> = selectionList

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {

        holder.bind(options[holder.adapterPosition])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.options_managment_item, parent, false)

        return OptionViewHolder(view)
    }

    inner class OptionViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        private fun isSelected(item: String): Boolean {

            return selectionList.contains(item)
        }

        fun bind(item: String) {

            containerView.option_item_tv.text = item
            // Set on every bind because a recycled holder still shows the checked state of the row
            // it displayed before.
            containerView.option_item_cb.isChecked = isSelected(item)

            // Toggles the item in the selection and reports the new checked state
            val selectAction: (View) -> Unit = {

                if (isSelected(item)) {
                    selectionList.remove(item)
                } else {
                    selectionList.add(item)
                }

                containerView.option_item_cb.isChecked = isSelected(item)
                listener.onOptionCheckBoxClicked(it, containerView.option_item_cb.isChecked)
            }

            // The checkbox toggles itself before the action runs, but the action then sets
            // isChecked from selectionList, so both click targets end in the same state.
            containerView.option_item_ll.setOnClickListener(selectAction)
            containerView.option_item_cb.setOnClickListener(selectAction)
        }
    }
}
