/*
 * Page for a multi-select parameter. It has the base fragment's name field, a horizontal grid of
 * the shop's option names sorted by ParameterInteractor, a tag row of chosen options, and a text
 * field with a button for adding a new option. createInstance must run before inflation, because
 * inflateLayout reads the parameter, the taken names and the listener from shared companion
 * fields. Every change to the selection ends in toggleSelectedOptionRV, which updates the tag row
 * and reports validity to both listeners. The owner reads the chosen options through
 * getSelectedParametersOptions.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.textfield.TextInputEditText
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.OnTagItemClickListener
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.tags.SelectedOptionsTag

class MultiSelectDialogLayout: ParameterNameFragment() {

    /**
     * These fields are shared by every instance, and the latest createInstance call wins. An
     * instance inflated later uses whatever was stored last.
     */
    companion object{
        var parameter: Parameter? = null
        var invalidNamesArray = listOf<String>()

        var listenerOnOptionListChange: OnOptionListChange? = null

        fun createInstance(parameter: Parameter?, invalidNamesArray: List<String>, onOptionListChange: OnOptionListChange): MultiSelectDialogLayout {
            this.invalidNamesArray =  invalidNamesArray
            this.parameter = parameter
            this.listenerOnOptionListChange = onOptionListChange
            return MultiSelectDialogLayout()
        }
    }

    /**
     * Assigned in inflateLayout, so the selection helpers below must not run before inflation.
     */
    private lateinit var selectedParameterOptionsRv: TagLayout
    /**
     * Chosen options in selection order. The adapter is given this same list, and the owner reads
     * it through getSelectedParametersOptions.
     */
    private val parameterSelectedOptions: MutableList<String> = mutableListOf()
    /**
     * Option names known to the current user's shop. The value is null when there is no user or
     * shop, and then isValidOptionName rejects every name.
     */
    private val shopParameterOptions: MutableList<String>? = Auth.currentUser()?.shop?.parameterOptions
    private var mParametersOptionsAdapter: ParametersOptionsAdapter? = null
    private var shopParameterRv: RecyclerView? = null

    interface OnOptionListChange {
        fun onOnOptionListChange()
    }

    /**
     * Adds a typed option: it is selected, tagged and appended to the shop option list, and then
     * the grid scrolls to that option's index in the list.
     */
    private fun addSelectedOption(option: String){
        parameterSelectedOptions.add(option)
        selectedParameterOptionsRv.addTagToView(option)
        shopParameterOptions?.add(option)
        mParametersOptionsAdapter?.notifyDataSetChanged()
        shopParameterOptions?.indexOf(option)?.let { shopParameterRv?.smoothScrollToPosition(it) }
        toggleSelectedOptionRV()
    }

    /**
     * Example: with shop options [Red, Blue], "Green" passes, while "Red" and "" fail.
     */
    private fun isValidOptionName(option: String): Boolean{
        return option.isNotEmpty()
                && shopParameterOptions != null
                && !shopParameterOptions.contains(option)
    }

    private fun removeSelectedOption(option: String){
        parameterSelectedOptions.remove(option)
        selectedParameterOptionsRv.removeTag(option)
        mParametersOptionsAdapter?.notifyDataSetChanged()
        toggleSelectedOptionRV()
    }

    /**
     * Called by the grid's click listener with the option's new state: true adds the option to the
     * selection and the tags, false removes it.
     */
    private fun toggleOption(option: String, isSelect: Boolean){
        when {
            isSelect -> {
                parameterSelectedOptions.add(option)
                selectedParameterOptionsRv.addTagToView(option)
            }
            else -> {
                parameterSelectedOptions.remove(option)
                selectedParameterOptionsRv.removeTag(option)
            }
        }

        mParametersOptionsAdapter?.notifyDataSetChanged()
        toggleSelectedOptionRV()
    }

    /**
     * Hides the tag row when nothing is chosen. It then notifies the option-list listener and
     * reports isValid() to the base fragment's listener, so both hear about every change to the
     * selection.
     */
    private fun toggleSelectedOptionRV(){
        selectedParameterOptionsRv.visibility =
            if(parameterSelectedOptions.isEmpty()) View.GONE
            else View.VISIBLE

        listenerOnOptionListChange?.onOnOptionListChange()
        getListener()?.onParameterChanged(isValid())
    }

    /**
     * A disabled button is drawn at 20% opacity and is also made unclickable.
     */
    private fun updateSaveButton(rightButton: Button, isSaveEnabled: Boolean){
        rightButton.alpha = (if(!isSaveEnabled) .2f else 1.0f)
        rightButton.isEnabled = isSaveEnabled
        rightButton.isClickable = isSaveEnabled
    }

    fun getSelectedParametersOptions(): MutableList<String> = parameterSelectedOptions

    override fun inflateLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.multi_select_dialog_layout, container, false)

        parameter?.parameterTitle?.let { super.setParameterNameValue(it) }
        super.setInvalidNames(invalidNamesArray)

        selectedParameterOptionsRv = v.findViewById(R.id.selected_options_rv)
        // When editing, the parameter's existing options start out selected, and the tag row is
        // shown at once.
        parameter?.parameterOption?.let {
            parameterSelectedOptions.addAll(it)
            v.findViewById<TagLayout>(R.id.selected_options_rv).visibility = View.VISIBLE
        }

        // Existing options are added to the shop list so they can appear in the grid even when the
        // shop does not list them.
        shopParameterOptions?.addAll(parameterSelectedOptions)

        // sortedOptions builds a new list from a copy, so the adapter never holds the shop list
        // itself. The grid and the tag row are set up inside this block.
        ParameterInteractor.sortedOptions(shopParameterOptions?.toList())?.let { sortedList ->
            mParametersOptionsAdapter = ParametersOptionsAdapter(sortedList, parameterSelectedOptions, object : ParametersOptionsAdapter.ParameterOptionsListener{
                override fun onOptionClicked(view: View, option: String, isSelected: Boolean) {
                    toggleOption(option, isSelected)
                    getParameterNameInputClearFocusAndHideKeyboard()

                }
            })

            v.findViewById<RecyclerView>(R.id.options_rv).visibility = View.VISIBLE

            // Four rows that scroll sideways. GAP_HANDLING_NONE keeps the manager from moving
            // items to fill gaps.
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.HORIZONTAL)

            shopParameterRv = v.findViewById(R.id.options_rv)
            v.findViewById<RecyclerView>(R.id.options_rv).layoutManager = staggeredGridLayoutManager
            v.findViewById<RecyclerView>(R.id.options_rv).itemAnimator = DefaultItemAnimator()
            v.findViewById<RecyclerView>(R.id.options_rv).adapter = mParametersOptionsAdapter
            staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE

            // Tags are drawn with SelectedOptionsTag, and clicking a tag deselects that option.
            selectedParameterOptionsRv.setCustomTag(SelectedOptionsTag::class.java)


            selectedParameterOptionsRv.addAllTags(parameterSelectedOptions)
            selectedParameterOptionsRv.setOnTagItemClickListener(object : OnTagItemClickListener<String>{
                override fun onItemClick(value: String) {
                    removeSelectedOption(value)
                    getParameterNameInputClearFocusAndHideKeyboard()

                }

                override fun onShowLessClick(value: String?) {}
                override fun onShowMoreClick(value: String?) {}
            })
        }



        v.findViewById<TextInputEditText>(R.id.add_option_et).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each edit filters the grid by the trimmed text. The add button is enabled only for a
            // name that is not empty and not already known.
            override fun afterTextChanged(s: Editable?) {
                val valueToSave = s.toString().trim()

                mParametersOptionsAdapter?.filter?.filter(valueToSave) {
                    // Once this text's matches are published: when nothing in the grid matches,
                    // the grid is swapped for the add-option panel, whose hint shows the typed text.
                    if(mParametersOptionsAdapter?.filteredProductList?.isEmpty()!!){
                        v.findViewById<LinearLayout>(R.id.add_option_ll).visibility = View.VISIBLE
                        v.findViewById<RecyclerView>(R.id.options_rv).visibility = View.GONE
                        v.findViewById<TextView>(R.id.add_option_description_tv).text = v.context.getString(R.string.multiselection_dialog_new_option_hint, valueToSave)
                    }else {
                        v.findViewById<LinearLayout>(R.id.add_option_ll).visibility = View.GONE
                        v.findViewById<RecyclerView>(R.id.options_rv).visibility = View.VISIBLE
                    }
                }

                updateSaveButton(v.findViewById(R.id.add_option_button), isValidOptionName(valueToSave))

            }
        })

        v.findViewById<Button>(R.id.add_option_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // After an option is added, the field is cleared and the grid takes the place of
                // the add-option panel again.
                if(v.findViewById<TextInputEditText>(R.id.add_option_et).text.toString().isNotEmpty()){
                    addSelectedOption(v.findViewById<TextInputEditText>(R.id.add_option_et).text.toString().trim())
                    v.findViewById<TextInputEditText>(R.id.add_option_et).setText("")
                    v.findViewById<TextInputEditText>(R.id.add_option_et).clearFocus()
                    v.findViewById<LinearLayout>(R.id.add_option_ll).visibility = View.GONE
                    v.findViewById<RecyclerView>(R.id.options_rv).visibility = View.VISIBLE
                }

            }
        })

        v.findViewById<Button>(R.id.add_option_button).let {
            // Sets the button's starting state from the field's initial text, before any edit
            // reaches the watcher.
            val isValidData = !v.findViewById<TextInputEditText>(R.id.add_option_et).text.isNullOrEmpty()
            updateSaveButton(it, isValidData)
        }

        return v
    }

    /**
     * A multi-select parameter needs a name not in use and at least one selected option.
     */
    override fun isValid(): Boolean {
        return getParameterNameValue().isNotEmpty() && !getInvalidNames().contains(getParameterNameValue()) && parameterSelectedOptions.isNotEmpty()
    }

}
