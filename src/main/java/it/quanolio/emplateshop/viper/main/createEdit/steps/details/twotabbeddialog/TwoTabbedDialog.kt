/*
 * Shows a bottom sheet with two pages, a multi-select page and a free-text page, for creating or
 * editing the Parameter passed in the fragment arguments. onCreateView builds both pages and puts
 * them into a pager with a tab bar. Validity reports from either page enable or disable the right
 * button. Pressing it copies the trimmed title, plus the selected options on the multi-select tab
 * only, into the Parameter, calls the listener and dismisses. When the dialog is shown, the bottom
 * sheet is set up to expand fully. Because invalidNames sits in the companion, newInstance must
 * run before onCreateView for the pages to receive it.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Parameter

class TwoTabbedDialog : BottomSheetDialogFragment() {

    companion object {
        private val PARAMETER_KEY = "parameter"

        /**
         * The parameter goes into the arguments bundle, but invalidNames is written to a companion
         * field shared by every instance, so each call replaces the list that the next
         * onCreateView hands to the pages.
         */
        fun newInstance(item: Parameter, invalidNames: List<String> ): TwoTabbedDialog {
            val dialog = TwoTabbedDialog()
            val args = Bundle()
            this.invalidNames = invalidNames
            args.putParcelable(PARAMETER_KEY, item)
            dialog.arguments = args
            return dialog
        }

        /**
         * Starts empty until newInstance sets it, and is read once per onCreateView to build both
         * pages.
         */
        var invalidNames: List<String> = listOf()
    }

    private  val mBottomSheetBehaviorCallback =  object : BottomSheetBehavior.BottomSheetCallback() {

        // Hiding the sheet by swiping dismisses the fragment. On STATE_EXPANDED the peek height
        // becomes the full sheet height, so the collapsed state shows the whole sheet instead of
        // part of it.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                val bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet)
                bottomSheetBehavior.peekHeight = bottomSheet.height
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Set by the caller, and receives the edited or newly built Parameter when the right button is
     * pressed.
     */
    var listener: OnClickRightDialogButtonListener? = null
    /**
     * Filled from the arguments in onCreateView and changed in place by the right button, so the
     * listener gets the same object that was passed in, when one was passed.
     */
    var parameter: Parameter? = null
    var tabLayout: TabLayout? = null
    var viewPager: MeasuredViewPager? = null

    interface OnClickRightDialogButtonListener {
        fun onClickRightButton(v: View, parameter: Parameter?)
    }

    /**
     * Invalid input leaves the button at 20% opacity and not clickable; valid input gives full
     * opacity and clicks.
     */
    private fun checkTextField(rightButton: Button, parameterNameValid: Boolean) {
        rightButton.alpha = (if (parameterNameValid) 1.0f else 0.2f)
        rightButton.isEnabled = parameterNameValid
        rightButton.isClickable = parameterNameValid
    }

    /**
     * Re-checks the button against the page that just became active, because a validity report
     * from the other page may have left it in the wrong state. Position 0 is the multi-select page
     * and any other position is free text, matching the order of addFragment calls. The pager is
     * remeasured to the active page so the sheet height follows its content. For a parameter with
     * no title yet, the name field gets focus and the keyboard.
     */
    private fun onSelectedTabLayoutChanged(tab: TabLayout.Tab?,
                                       multiSelectDialogLayout: MultiSelectDialogLayout,
                                       freeTextDialogLayout: FreeTextDialogLayout,
                                       rightButton: Button) {

        if (tab?.position == 0) {
            if (multiSelectDialogLayout.view != null) viewPager?.measureCurrentView(multiSelectDialogLayout.view)
            val parameterTitle = multiSelectDialogLayout.getParameterNameInputValue().text.toString()
            // Whitespace counts as empty: "  " trims to "" and disables the button.
            checkTextField(rightButton, parameterTitle.trim().isNotEmpty())

            if (parameter?.parameterTitle.isNullOrEmpty()) {
                multiSelectDialogLayout.getParameterNameInputFocusedAndShowKeyboard()
            }
        } else {
            if (freeTextDialogLayout.view != null) viewPager?.measureCurrentView(freeTextDialogLayout.view)
            val freeText = freeTextDialogLayout.getParameterNameInputValue().text.toString()
            checkTextField(rightButton, freeText.trim().isNotEmpty())

            if (parameter?.parameterTitle.isNullOrEmpty()) {
                freeTextDialogLayout.getParameterNameInputFocusedAndShowKeyboard()
            }
        }
    }

    /**
     * Runs when the option list changes. It resets the peek height to the sheet's current height,
     * requests layout on the coordinator's parent, then sets the sheet to expanded so it shows the
     * changed list.
     */
    private fun scrollToView() {
        val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)

        bottomSheet?.let {
            val parent = it.parent as CoordinatorLayout

            var behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.peekHeight = bottomSheet.height
            parent.parent.requestLayout()
            behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    ///show free text tab when the parameter has a title but no options
    internal fun showInitialTab() {
        // A parameter titled "Size" with null or empty options opens on tab 1. A null parameter,
        // or one with options, opens on tab 0.
        val hasTitle = parameter?.parameterTitle?.isNotEmpty() ?: false
        val hasOption = parameter?.parameterOption?.isNotEmpty() ?: false
        if (hasTitle && !hasOption) {
            tabLayout?.getTabAt(1)?.select()
        } else {
            tabLayout?.getTabAt(0)?.select()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs once the dialog is shown and the sheet has been laid out, so its height is
        // available for the peek height. The non-null assertion needs design_bottom_sheet to exist
        // in the dialog's layout.
        dialog?.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val parent = (bottomSheet.parent) as CoordinatorLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback)
            behavior.peekHeight = bottomSheet.height
            parent.parent.requestLayout()
            // Resize mode lets the sheet shrink above the keyboard; onStart applies the same mode
            // again.
            d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            //show initial tab after a short delay
            Handler().postDelayed({
                // The call in onCreateView happens before the tab listener is added. Selecting
                // again here, after the delay, reaches onSelectedTabLayoutChanged once the pages
                // have views. If the tab is already selected, the event arrives as
                // onTabReselected, which is handled the same way.
                showInitialTab()
            }, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Tab_Dialog_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                 savedInstanceState: Bundle?): View? {

        // A null parameter means a new one is built when the user confirms.
        parameter = arguments?.getParcelable(PARAMETER_KEY)

        val view = inflater.inflate(R.layout.two_tabbed_dialog_layout, container, false)
        // A change to the option list re-expands the sheet through scrollToView.
        val multiSelectDialogLayout = MultiSelectDialogLayout.createInstance(parameter, invalidNames, object: MultiSelectDialogLayout.OnOptionListChange {
            override fun onOnOptionListChange() {
                scrollToView()
            }
        })
        val freeTextDialogLayout = FreeTextDialogLayout.createInstance(parameter, invalidNames)

        ///setup view pager and tabs
        val adapter = TwoTabbedDialogAdapter(childFragmentManager)
        tabLayout = view.findViewById<View>(R.id.tabLayout) as TabLayout
        viewPager = view.findViewById<View>(R.id.masterViewPager) as MeasuredViewPager
        // Swiping is off, so pages change only through the tabs, and the selected tab position
        // alone decides which page's input the right button reads.
        viewPager?.setEnableSwipe(false)
        // Order matters: index 0 is multi-select and index 1 is free text, as showInitialTab, the
        // tab listener and the right button assume.
        adapter.addFragment(getString(R.string.multiselection), multiSelectDialogLayout)
        adapter.addFragment(getString(R.string.free_text), freeTextDialogLayout)
        viewPager?.setPageTransformer(false, FadePageTransformer())
        viewPager?.adapter = adapter
        tabLayout?.setupWithViewPager(viewPager)

        isCancelable = true

        ///show initial tab
        showInitialTab()

        ////edit cancel and right button
        val rightButton = view.findViewById<Button>(R.id.right_des_write_msg_dialog_button)

        // The free-text tab gives a title with null options. Any other case, including a null tab
        // layout, reads the multi-select title and its selected options. Example: free text "
        // Color " gives title "Color" and options null.
        rightButton.setOnClickListener { view ->

            val parameterTitleString: String
            val parameterOptionString: List<String>?

            if (tabLayout != null && tabLayout!!.selectedTabPosition == 1) {
                val freeText = freeTextDialogLayout.getParameterNameInputValue().text.toString()
                parameterTitleString = freeText.trim()
                parameterOptionString = null
            } else {
                val parameterTitle = multiSelectDialogLayout.getParameterNameInputValue().text.toString()
                parameterTitleString = parameterTitle.trim()
                parameterOptionString = multiSelectDialogLayout.getSelectedParametersOptions()
            }

            // Only a missing parameter is built fresh; the two assignments below then apply in
            // both cases.
            if (parameter == null) parameter  = Parameter(parameterTitleString, true, parameterOptionString)

            parameter?.parameterTitle = parameterTitleString
            parameter?.parameterOption = parameterOptionString
            listener?.onClickRightButton(view, parameter)
            dismiss()
        }

        // Before any page reports, the button state depends only on whether the existing parameter
        // already has a title.
        val hasTitle = parameter?.parameterTitle?.isNotEmpty() ?: false
        checkTextField(rightButton, hasTitle)
        // Both pages share this listener, so the latest report from either page sets the button,
        // whichever tab is showing.
        val parameterEditedListener = object: ParameterNameFragment.OnParameterEditedListener {
            override fun onParameterChanged(isParameterValid: Boolean) {
                checkTextField(rightButton, isParameterValid)
            }
        }

        freeTextDialogLayout.setListener(parameterEditedListener)
        multiSelectDialogLayout.setListener(parameterEditedListener)

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                onSelectedTabLayoutChanged(tab, multiSelectDialogLayout, freeTextDialogLayout, rightButton)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                onSelectedTabLayoutChanged(tab, multiSelectDialogLayout, freeTextDialogLayout, rightButton)
            }
        })

        val leftButton = view.findViewById<Button>(R.id.left_des_write_msg_dialog_button)
        // Cancel dismisses without calling the listener, so the parameter stays unchanged.
        leftButton.setOnClickListener { _ ->
            dismiss()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart () {
        super.onStart()
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    ///anim
    inner class FadePageTransformer : ViewPager.PageTransformer {

        /**
         * Shifts each page back by its own offset so pages stay in place and only cross-fade. At
         * position 0.5 a page moves back half its width and is drawn at alpha 0.5; at 1 or -1 it
         * is fully transparent.
         */
        override fun transformPage(view: View, position: Float) {
            view.translationX = view.width * -position
            view.alpha = 1 - Math.abs(position)
        }
    }
}
