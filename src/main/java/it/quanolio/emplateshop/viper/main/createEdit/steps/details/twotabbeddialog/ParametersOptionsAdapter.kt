/*
 * Lists parameter option names as clickable items in a RecyclerView, narrows them with a text
 * filter and styles each one by whether it appears in the selected list. The full list stays fixed
 * in mShopParametersModel, while rows are bound from filteredProductList, which the filter
 * replaces. Tapping a row does not change the selection here. Instead it reports the option and
 * the opposite of its current state to the listener. Assigning a new mSelectedParametersModel
 * afterwards rebinds every row with the new styling.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.options_list_item.view.*

class ParametersOptionsAdapter(
    val mShopParametersModel: List<String>,
    mSelectedParametersModel: List<String>?,
    val listener: ParameterOptionsListener
) : RecyclerView.Adapter<ParametersOptionsAdapter.ParametersOptionsViewHolder>(),
    Filterable {

    // Assigning a new list refreshes all rows; changing the same list in place does not, because
    // only this setter calls notifyDataSetChanged.
    var mSelectedParametersModel = mSelectedParametersModel
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // Starts as a copy of every option, so the full list shows until a filter runs.
    var filteredProductList: MutableList<String> = mShopParametersModel.toMutableList()
    private var parentLayout: ViewGroup? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParametersOptionsViewHolder {
        this.parentLayout = parent
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.options_list_item, parent, false)
        return ParametersOptionsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParametersOptionsViewHolder, position: Int) {
        // Reads the holder's current adapter position rather than the position argument.
        holder.bind(filteredProductList[holder.adapterPosition])
    }

    override fun getItemCount(): Int {
        return filteredProductList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty constraint restores a fresh copy of all options; otherwise the loop
                // keeps the options that contain the constraint, ignoring case, so "co" keeps
                // "Color" and "Cotton" but drops "Size".
                val shownList = if (charString.isEmpty()) mShopParametersModel.toMutableList()
                else {
                    val filteredList: MutableList<String> = ArrayList()
                    for (product in mShopParametersModel) {
                        if (product.toLowerCase().contains(
                                charString.toLowerCase()
                            )
                        ) filteredList.add(
                            product
                        )
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = shownList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the bound list with the filtered one and redraws every row.
                filteredProductList = results?.values as MutableList<String>
                notifyDataSetChanged()
            }
        }
    }

    interface ParameterOptionsListener {
        fun onOptionClicked(
            view: View,
            option: String,
            isSelected: Boolean
        )
    }

    /**
     * Holding the view elements that show the parameter option
     *
     */
    inner class ParametersOptionsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Returns true when the option is not in the selected list or the list is null, which is
         * the state a click on it would switch to.
         */
        private fun checkIsOptionSelected(option: String): Boolean {

            return if (mSelectedParametersModel != null && mSelectedParametersModel!!.contains(
                    option
                )
            ) {
                // Selected product found
                false
            } else {
                // Product with this id is not selected
                true
            }
        }

        /**
         * When the option is in the selected list, marks the item selected with white text and
         * returns true; otherwise marks it unselected with grey text and returns false; with a
         * null list it returns false and changes no styling.
         */
        private fun toggleOptionItem(option: String): Boolean {
            return when {
                mSelectedParametersModel == null -> false
                mSelectedParametersModel!!.contains(option) -> {
                    // Force Selection of this Option
                    containerView.options_item.isSelected = true
                    containerView.options_item.setTextColor(
                        containerView.context.resources.getColor(
                            R.color.white
                        )
                    )
                    true
                }
                else -> {
                    // Unselect the Option
                    containerView.options_item.isSelected = false
                    containerView.options_item.setTextColor(
                        containerView.context.resources.getColor(
                            R.color.text_grey
                        )
                    )
                    false
                }
            }
        }

        /**
         * Sets the label and styling, then attaches a click handler that works out the reported
         * state at click time from whatever selected list is current then.
         */
        fun bind(option: String) {
            containerView.options_item.text = option
            toggleOptionItem(option)
            // Configure the listener for the view
            containerView.options_item.setOnClickListener { view ->
                listener.onOptionClicked(
                    view,
                    option,  // new selection status if the product is selected
                    checkIsOptionSelected(option)
                )
            }
        }

    }
}
