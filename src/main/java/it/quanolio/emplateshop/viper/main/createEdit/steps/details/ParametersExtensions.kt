/*
 * Extension functions on DetailsFragment that manage a list of parameters: they show them in a
 * RecyclerView, open a TwoTabbedDialog to add or edit one, and expand or collapse the section
 * according to the reservable switch. The fragment's listener holds the list. Confirming a dialog
 * sends the change to the listener (parameterAdded or parameterEdited), then the list is read
 * again with getParameters() and bound again, so the view is always rebuilt from the listener's
 * data. Both dialog paths use the "dialog" tag and overwrite the fragment's invalidNames field
 * before creating the dialog.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.TwoTabbedDialog
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * A null parameter skips adding and rebinding, but detailsValidation still runs.
 */
fun DetailsFragment.addParameter(parameter: Parameter?) {
    if(parameter != null) {
        listener?.parameterAdded(parameter)
        listener?.getParameters()?.let { list ->
            this.bindParametersToView(list)
        }
    }
    detailsValidation()
}

fun DetailsFragment.bindParametersToView(parameterArrayList: List<Parameter>?) {
    if (parameterArrayList == null) return
    // A new adapter is built on every bind, and its callbacks capture this parameterArrayList, so
    // edit dialogs compute invalid names from the list as it was when it was bound.
    val parameterListAdapter = ParameterListAdapter(object :
        ParameterListAdapter.DetailsFragmentListener {
        override fun onParameterEditClicked(view: View, parameter: Parameter) {
            // Confirming an edit sets parameterEnabled to true, so editing a disabled parameter
            // also enables it.
            openTwoTabbedDialog(parameterArrayList, parameter).listener = object :
                TwoTabbedDialog.OnClickRightDialogButtonListener {
                override fun onClickRightButton(v: View, parameter: Parameter?) {
                    parameter?.let {
                        it.parameterEnabled = true
                        listener?.parameterEdited(it)
                        listener?.getParameters()?.let { list ->
                            bindParametersToView(list)
                        }
                    }
                }
            }
        }

        override fun onParameterSwitchClicked(view: View, parameter: Parameter) {
            // When the parameter is off, the dialog opens first. parameterChecked below runs
            // straight away in both directions, without waiting for the dialog.
            if (!parameter.parameterEnabled) {
                //se sto mettendo enabled forza l'utente a compilare i dati del parametro
                openTwoTabbedDialog(parameterArrayList, parameter).listener = object :
                    TwoTabbedDialog.OnClickRightDialogButtonListener {
                    override fun onClickRightButton(v: View, parameter: Parameter?) {
                        parameter?.let {
                            listener?.parameterEdited(it)
                            listener?.getParameters()?.let { list ->
                                bindParametersToView(list)
                            }
                        }
                    }
                }
            }

            listener?.parameterChecked(parameter)
        }

        override fun onParameterRemoveClicked(view: View, parameter: Parameter) {
            // Removal is handed entirely to the listener; this method does not bind the list
            // again.
            listener?.parameterRemoved(parameter)
        }
    }
    )

    parameterListAdapter.setParametersModel(parameterArrayList.toMutableList())

    requireView().findViewById<RecyclerView>(R.id.click_and_collect_parameters_rv).apply {
        visibility = View.VISIBLE
        val layoutManager = LinearLayoutManager(this@bindParametersToView.context, RecyclerView.VERTICAL, false)
        // stackFromEnd and the scroll below keep the last parameter in view; with 5 items the list
        // scrolls to position 4.
        layoutManager.stackFromEnd = true
        setLayoutManager(layoutManager)
        itemAnimator = DefaultItemAnimator()
        adapter = parameterListAdapter
        // The size check prevents scrollToPosition(-1) when the list is empty.
        if(parameterArrayList.size > 0) requireView().findViewById<RecyclerView>(R.id.click_and_collect_parameters_rv).scrollToPosition(parameterArrayList.size - 1)
    }
}

//open dialog for ADD new parameters to the list
fun DetailsFragment.initAddParameterSection() {
    requireView().findViewById<Button>(R.id.add_parameter_button).setOnClickListener {
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // dialog is shown. addToBackStack lets back navigation reverse the transaction.
        val ft = activity?.supportFragmentManager?.beginTransaction()
        val prev = activity?.supportFragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        // Create and show the dialog.
        listener?.getParameters()?.map { it.parameterTitle }
            ?.let { invalidNames = it } //forzo a mettere un valore che non esiste
        // invalidNames holds every current title, so the new parameter, which starts with an empty
        // title, cannot reuse an existing name. If getParameters() returns null, invalidNames
        // keeps its previous value.
        val newFragment =
            TwoTabbedDialog.newInstance(
                Parameter(
                    "",
                    true,
                    null
                ),
                invalidNames = invalidNames
            )

        // The dialog is shown only when the activity and its fragment manager are available.
        ft?.let { transaction -> newFragment.show(transaction, "dialog") }
        newFragment.listener = object : TwoTabbedDialog.OnClickRightDialogButtonListener {
            override fun onClickRightButton(v: View, parameter: Parameter?) {
                    parameter?.let {
                        addParameter(parameter = it)
                    }
            }
        }
        // This runs when the dialog opens, not when it is confirmed. addParameter runs it again
        // after confirmation.
        detailsValidation()
    }
}
//open dialog for EDIT the parameter selected
fun DetailsFragment.openTwoTabbedDialog(
    parameterArrayList: List<Parameter>,
    parameter: Parameter
): TwoTabbedDialog {
    val ft = activity?.supportFragmentManager?.beginTransaction()
    val prev = activity?.supportFragmentManager?.findFragmentByTag("dialog")
    if (prev != null) {
        ft?.remove(prev)
    }
    ft?.addToBackStack(null)
    // Create and show the dialog.
    invalidNames =
        parameterArrayList.filter { it.parameterTitle != parameter.parameterTitle }
            .map { it.parameterTitle }
    // Every title except the edited one is invalid, so the current name can be kept. For titles A,
    // B, C, editing B gives [A, C]. The filter compares titles, so any other entry with the same
    // title is also left out.
    val newFragment = TwoTabbedDialog.newInstance(
        parameter,
        invalidNames = invalidNames
    )

    ft?.let { transaction -> newFragment.show(transaction, "dialog") }
    // The dialog is returned so callers can attach their own confirm listener.
    return newFragment
}

private fun DetailsFragment.scrollToTopOfParameterSection() {
    // postDelayed runs the scroll about 10 ms later on the UI thread and reads the section's top
    // at that moment.
    requireView().findViewById<LockableNestedScrollView>(R.id.rootScrollView)
        .postDelayed({
            run {
                requireView().findViewById<LockableNestedScrollView>(R.id.rootScrollView)
                    .smoothScrollTo(
                        0,
                        requireView().findViewById<LinearLayout>(R.id.click_and_collect_section).top
                    )
            }
        }, 10)
}

fun DetailsFragment.toggleParametersSection(firstTime: Boolean) {
    // The !! throws if the switch lookup yields null.
    if (requireView().findViewById<Switch>(R.id.reservable_switch)?.isChecked!!) {
        listener?.getParameters()?.let { bindParametersToView(parameterArrayList = it) }
        // Each call replaces the expansion listener, which scrolls to the section whenever it
        // starts expanding.
        requireView().findViewById<ExpandableLayout>(R.id.expandable_layout)
            .setOnExpansionUpdateListener(object : ExpandableLayout.OnExpansionUpdateListener {
                override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                    if (state == ExpandableLayout.State.EXPANDING) {
                        scrollToTopOfParameterSection()
                    }
                }
            })
        // no animation when the section is shown for the first time
        if(firstTime){
            // The first display expands without animation; later toggles animate.
            requireView().findViewById<ExpandableLayout>(R.id.expandable_layout)
                .setExpanded(true, false)
        }else{
            requireView().findViewById<ExpandableLayout>(R.id.expandable_layout)
                .setExpanded(true, true)
        }
    } else {
        requireView().findViewById<ExpandableLayout>(R.id.expandable_layout)
            .collapse()
    }

}
