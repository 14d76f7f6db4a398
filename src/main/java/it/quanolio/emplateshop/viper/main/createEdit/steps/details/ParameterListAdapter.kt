/*
 * Binds a mutable list of parameters to RecyclerView rows, each with a title, an options or
 * free-text label, an enabled switch, and remove and edit buttons. The list is held by reference,
 * either the adapter's own or one passed to setParametersModel. Removal deletes the parameter from
 * that same list before refreshing every row. Switch, remove and edit clicks are each forwarded to
 * the DetailsFragmentListener with the clicked view and its parameter.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Parameter

class ParameterListAdapter(val listener: DetailsFragmentListener) :
    RecyclerView.Adapter<ParameterListAdapter.ParameterAdapterViewHolder>() {

    private var parentLayout: ViewGroup? = null
    var mParameterModel = mutableListOf<Parameter>()

    /**
     * Both branches yield the list size, so an empty list gives 0 rows.
     */
    override fun getItemCount(): Int = if (mParameterModel.isNotEmpty()) mParameterModel.size else 0

    override fun onBindViewHolder(holder: ParameterAdapterViewHolder, position: Int) {
        holder.bind(mParameterModel[holder.adapterPosition])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ParameterAdapterViewHolder {
        parentLayout = parent
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.parameter_layout, parent, false)
        return ParameterAdapterViewHolder(itemView)
    }

    /**
     * Only replaces the list reference without notifying, so rows keep showing the old data until
     * the adapter is refreshed.
     */
    fun setParametersModel(mParametersModel: MutableList<Parameter>) {
        mParameterModel = mParametersModel
    }

    inner class ParameterAdapterViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(parameter: Parameter) {

            containerView.findViewById<TextView>(R.id.parameter_label).text =
                parameter.parameterTitle
            // A null or empty option list shows the free-text label. Otherwise the options are
            // joined, so [S, M] shows "S, M".
            if (parameter.parameterOption.isNullOrEmpty())
                containerView.findViewById<TextView>(R.id.parameter_type).text =
                    containerView.resources.getText(R.string.free_text)
            else
                containerView.findViewById<TextView>(R.id.parameter_type).text =
                    parameter.parameterOption?.joinToString(", ")
            // The switch only reflects parameterEnabled. Its click handler below does not write
            // back to the parameter and leaves that to the listener.
            containerView.findViewById<Switch>(R.id.parameter_switch).apply {
                isChecked = parameter.parameterEnabled
            }
            containerView.findViewById<Switch>(R.id.parameter_switch)
                .setOnClickListener {
                    listener.onParameterSwitchClicked(it, parameter)
                }
            containerView.findViewById<Button>(R.id.remove_parameter_btn).setOnClickListener {
                // Removes by equality from the shared list before notifying, so the listener
                // already sees the list without this parameter.
                mParameterModel.remove(parameter)
                notifyDataSetChanged()
                listener.onParameterRemoveClicked(it, parameter)
            }
            containerView.findViewById<Button>(R.id.parameter_edit_button).setOnClickListener {
                notifyDataSetChanged()
                listener.onParameterEditClicked(it, parameter)
            }
        }
    }

    interface DetailsFragmentListener {
        fun onParameterRemoveClicked(view: View, parameter: Parameter)
        fun onParameterSwitchClicked(view: View, parameter: Parameter)
        fun onParameterEditClicked(view: View, parameter: Parameter)
    }
}
