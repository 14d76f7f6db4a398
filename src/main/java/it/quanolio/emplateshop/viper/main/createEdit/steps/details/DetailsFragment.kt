/*
 * Runs the details step of a campaign create/edit stepper. It collects the title, description,
 * price fields and discount, reads the reservable and coupon switches, and lets the user tick post
 * categories in an expandable list. Each edit is rebuilt into a CampaignDetails and pushed to the
 * host through DetailsFragmentListener, which holds the state. Validation then reads the title
 * back from that host and enables or disables Next. onAttach must bind the host before onSelected
 * wires the views, and bindDetailsToView fills the fields from existing details.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.Switch
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.util.nullIfEmpty
import it.quanolio.emplateshop.util.toast.QuanolioToastData
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.AbstractStepFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.StepVerificationListener

import java.util.ArrayList

import org.jetbrains.anko.alert

class DetailsFragment : AbstractStepFragment() {

    /**
     * The host activity must implement this contract. The host owns the campaign details, the
     * selected category ids and the parameters; the fragment only reads them and reports each
     * change back.
     */
    interface DetailsFragmentListener : StepVerificationListener {
        fun getCampaignDetails(): CampaignDetails?
        fun getSelectedCategories(): Set<Int>?
        fun detailsUpdated(details: CampaignDetails)
        fun getCategories(): ArrayList<PostCategory>?
        fun categorySelected(selectedPostCategory: PostCategory)
        fun categoryUnselected(selectedPostCategory: PostCategory)
        fun isCampaignCollectible(): Boolean
        fun getParameters(): List<Parameter>
        fun parameterAdded(parameter: Parameter)
        fun parameterRemoved(parameter: Parameter)
        fun parameterEdited(parameter: Parameter)
        fun parameterChecked(parameter: Parameter)
        fun hasParametersEnabled(): Boolean
        fun isExistingCampaign(): Boolean
    }

    /**
     * Set in onAttach and cleared in onDetach. Every call goes through ?., so any call made after
     * detach is skipped without effect.
     */
    internal var listener: DetailsFragmentListener? = null
    /**
     * Maximum title length in characters. A title of 60 passes; a title of 61 shows the max_length
     * error and disables Next.
     */
    private val titleLength = 60

    // Expandable List View - CATEGORIES
    private lateinit var expandableListAdapter: CustomExpandableListAdapter
    /**
     * Null until the categories are set up, and null again after onDestroyView, which makes
     * onSelected build the list afresh for a recreated view.
     */
    private var expandableListView: ExpandableListView? = null

    var invalidNames: List<String> = emptyList()
    /**
     * Read from the arguments under the STOCK_STATUS key in onSelected; false when the key is
     * absent.
     */
    private var moveClickAndCollectSection = false

    /**
     * Emits a ButtonClick when the reservable switch is clicked. It is completed right after that
     * emission, so under RxJava rules any later onNext on it is dropped.
     */
    private val clickedReservable = PublishSubject.create<ButtonClick>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails with a RuntimeException as soon as it
        // is attached.
        if (context is DetailsFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement DetailsFragmentListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        expandableListView = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun getToastContainerId(): Int {
        return R.id.details_fragment_toast_wrapper
    }

    /**
     * Only emptiness is checked here. The 60-character limit is enforced while typing by
     * detailsValidation through disableNext.
     */
    override fun verifyStep(): VerificationError? {
        val title = getTitle()
        if (title.isNullOrEmpty()) {
            return VerificationError(getString(R.string.textfield_was_empty))
        }
        return null
    }

    private fun getTitle(): String? {
        // Reads the title from the host's stored details rather than from the EditText, so it is
        // only current after updateDetails has pushed the latest text.
        return listener?.getCampaignDetails()?.title
    }

    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback?) {
        // With no listener nothing happens and the callback is never called, so the stepper does
        // not advance.
        listener?.let {
            // A collectible campaign with no parameters asks for confirmation first; every other
            // case goes straight to the base class.
            if (it.isCampaignCollectible() && !it.hasParametersEnabled()) {
                confirmNoParamsDialog(callback)
            } else {
                super.onNextClicked(callback)
            }
        }
    }

    private fun confirmNoParamsDialog(callback: StepperLayout.OnNextClickedCallback?) {
        activity?.let {
            it.alert(
                R.string.no_parameters_dialog_message,
                R.string.no_parameters_dialog_title
            ) {
                // Confirming skips parameters and advances the stepper through the callback that
                // was passed in.
                positiveButton(R.string.no_parameters_dialog_positive_button) { dialog ->
                    dialog.dismiss()
                    callback?.goToNextStep()
                }
                // Declining stays on this step and clicks the add-parameter button as if the user
                // had tapped it.
                negativeButton(R.string.no_parameters_dialog_negative_button) { dialog ->
                    dialog.dismiss()
                    view!!.findViewById<Button>(R.id.add_parameter_button).performClick()
                }
            }
                .show()
        }
    }

    override fun onSelected() {
        arguments?.let {
            moveClickAndCollectSection = it.getBoolean(IntentKeys.STOCK_STATUS.name, false)
        }

        // Listeners are wired each time the step is selected, because the view may have been
        // recreated since the last time.
        setupLayoutsTextChangeListeners()
        setupReservableSwitchListener()
        setupCouponSwitchListener()

        // The category list is built only when the field is null, so it is built once per view;
        // onDestroyView resets the field.
        if (expandableListView == null) {
            setupExtendableListView()
        }

        initAddParameterSection()

        if (moveClickAndCollectSection) {
            toggleParametersSection(false)
        }

        toggleParametersSection(true)
    }

    /**
     * Shows a toast that stays up until dismissed (makeInfinite). Both of its buttons clear the
     * toast queue and call ClickAndCollect.flagHasShownReminder.
     */
    fun showClickAndCollectReminder() {
        setupQuanolioToastManager()
        quanolioToastManager?.let {
            hideSoftKeyboard()
            it.show(
                QuanolioToastData.ToastDataBuilder()
                    .setMessage(context, R.string.cnc_reminder_toast_message)
                    .setIcon(R.drawable.lightbulb)
                    .addToastButton(R.string.feature_cnc_enable_arrow) { _: View? ->
                        quanolioToastManager?.hideToastAndClearQueue()
                        ClickAndCollect.flagHasShownReminder()
                        // The enable button scrolls to the bottom of the click-and-collect
                        // description, then clicks the reservable switch. That click toggles the
                        // switch and runs the listener set in setupReservableSwitchListener.
                        view?.let { vw ->
                            vw.findViewById<LockableNestedScrollView>(R.id.rootScrollView).smoothScrollTo(
                                0,
                                vw.findViewById<TextView>(R.id.click_and_collect_description_tv).bottom
                            )
                            vw.findViewById<Switch>(R.id.reservable_switch).performClick()
                        }
                    }
                    .addToastButton(R.string.reservation_guide_up_skip_button) {
                        quanolioToastManager?.hideToastAndClearQueue()
                        ClickAndCollect.flagHasShownReminder()
                    }
                    .makeInfinite()
                    .build()
            )
        }
    }

    private fun setupTitleValidation() {
        view?.findViewById<TextInputLayout>(R.id.campaign_title_layout)?.run {
            editText?.run {
                // Validates the title whenever its field loses focus.
                onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
                    if (!focus) {
                        detailsValidation()
                    }
                }
            }
        }
    }

    private fun setupLayoutsTextChangeListeners() {
        // All five fields share the same watcher logic. Each change rebuilds the details and then
        // validates, in that order, because detailsValidation reads the title from the host.
        listOf<TextInputLayout?>(
            view?.findViewById(R.id.campaign_title_layout),
            view?.findViewById(R.id.campaign_description_layout),
            view?.findViewById(R.id.campaign_price_layout),
            view?.findViewById(R.id.campaign_price_before_layout),
            view?.findViewById(R.id.campaign_discount_layout)
        ).forEach { textInputLayout: TextInputLayout? ->
            textInputLayout?.editText?.addTextChangedListener(object : TextWatcher {
                // After a change, validation runs again only while the title field is already
                // showing an error.
                override fun afterTextChanged(s: Editable?) {
                    val titleLayout = view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout)
                    if (titleLayout.error != null) {
                        detailsValidation()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateDetails()
                    detailsValidation()
                }
            })
        }
    }

    /**
     * Examples: an empty title sets title_required and disables Next. A 61-character title sets
     * max_length formatted with 60 and disables Next. A title of 1 to 60 characters clears the
     * error and enables Next.
     */
    internal fun detailsValidation() {
        val title = getTitle()
        if (title.isNullOrEmpty()) {
            view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout).error = getString(R.string.title_required)
            listener?.disableNext()
        } else if (title.length > titleLength) {
            view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout).error =
                getString(R.string.max_length, titleLength)
            listener?.disableNext()
        } else {
            view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout).error = null
            listener?.enableNext()
        }
    }

    // COLLECTIBLE
    private fun setupReservableSwitchListener() {
        // A click first pushes the new switch state, then refreshes the parameters section, then
        // notifies the subscribers of clickedReservable.
        view?.findViewById<Switch>(R.id.reservable_switch)?.setOnClickListener {
            updateDetails()
            toggleParametersSection(false)
            clickedReservable.onNext(ButtonClick(R.id.reservable_switch))
            clickedReservable.onComplete()
        }
    }
    fun displayReservableSwitch(display: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden switch takes no space in the layout.
        if (display) {
            view?.findViewById<Switch>(R.id.reservable_switch)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<Switch>(R.id.reservable_switch)?.visibility = View.GONE
        }
    }

    private fun setupCouponSwitchListener() {
        view?.findViewById<Switch>(R.id.coupon_switch)?.setOnClickListener { updateDetails() }
    }

    /**
     * Reads every field and both switches on each call and sends a complete snapshot, so the host
     * always gets all values together rather than only the field that changed.
     */
    private fun updateDetails() {
        listener?.let {
            // The title is passed as typed, so an empty title reaches the host as an empty string,
            // which verifyStep and detailsValidation treat as missing. The other texts go through
            // nullIfEmpty.
            val campaignTitle = view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout)?.editText?.text.toString()
            val description = (view!!.findViewById<TextInputLayout>(R.id.campaign_description_layout)?.editText?.text.toString()).nullIfEmpty()
            val price = (view!!.findViewById<TextInputLayout>(R.id.campaign_price_layout)?.editText?.text.toString()).nullIfEmpty()
            val priceBefore = (view!!.findViewById<TextInputLayout>(R.id.campaign_price_before_layout)?.editText?.text.toString()).nullIfEmpty()
            val discount = (view!!.findViewById<TextInputLayout>(R.id.campaign_discount_layout)?.editText?.text.toString()).nullIfEmpty()
            // Uses !! on the switch lookups, so the layout must contain both switches whenever the
            // view exists.
            val isReservable = view!!.findViewById<Switch>(R.id.reservable_switch).isChecked
            val isCoupon = view!!.findViewById<Switch>(R.id.coupon_switch).isChecked
            val details = CampaignDetails(
                campaignTitle,
                description,
                price,
                priceBefore,
                discount,
                isReservable,
                isCoupon
            )
            it.detailsUpdated(details)
        }
    }

    fun bindDetailsToView(details: CampaignDetails) {
        // The switches are set first, so the text watchers' updateDetails reads their real state.
        view!!.findViewById<Switch>(R.id.coupon_switch)?.isChecked = details.redeemable
        view!!.findViewById<Switch>(R.id.reservable_switch)?.isChecked = details.collectible
        // Each setText fires the text watchers, so the host receives a snapshot after every field.
        // In those intermediate snapshots, fields not yet set still hold their earlier content.
        view!!.findViewById<TextInputLayout>(R.id.campaign_title_layout)?.editText?.setText(details.title)
        setupTitleValidation()
        view!!.findViewById<TextInputLayout>(R.id.campaign_description_layout)?.editText?.setText(details.description)
        view!!.findViewById<TextInputLayout>(R.id.campaign_price_layout)?.editText?.setText(details.price)
        view!!.findViewById<TextInputLayout>(R.id.campaign_price_before_layout)?.editText?.setText(details.priceBefore)
        view!!.findViewById<TextInputLayout>(R.id.campaign_discount_layout)?.editText?.setText(details.discount)
    }

    // CATEGORIES
    private fun setupExtendableListView() {
        // Nothing is built when the host returns null or an empty list. In that case
        // expandableListView stays null and the adapter stays uninitialised. The listeners that
        // use the adapter are only attached after it has been assigned.
        listener?.getCategories()?.let { list ->
            if (list.size > 0) {
                expandableListView = view?.findViewById(R.id.categoriesExpandableListView)
                // The adapter starts with the host's selected ids, or with an empty set when there
                // is no listener.
                expandableListAdapter = CustomExpandableListAdapter(context!!, list, getSelectedCategories().toSet())
                expandableListView?.setAdapter(expandableListAdapter)
                setExtendableListViewListeners()
            }
        }
    }

    private fun setExtendableListViewListeners() {
        // Expanding a group scrolls the page to the list. Collapsing scrolls back to the top and
        // resyncs the adapter's checked state with the host's selection.
        expandableListView?.setOnGroupExpandListener { scrollToBottom() }
        expandableListView?.setOnGroupCollapseListener {
            scrollToTop()
            updateExpandableList()
        }
        // Returning false leaves the click unconsumed, so the list's default child-click handling
        // still runs.
        expandableListView?.setOnChildClickListener { _, v, groupPosition, childPosition, _ ->
            val selectedPostCategory = expandableListAdapter.getChild(
                groupPosition,
                childPosition
            )
            handleListElementClick(v, selectedPostCategory)
            updateCategoriesGroupItemText()
            return@setOnChildClickListener false
        }
        // The list is resized before returning false, so the default expand or collapse of that
        // group still happens afterwards. setListViewHeight therefore measures the state the group
        // is about to enter.
        expandableListView?.setOnGroupClickListener { parent, _, groupPosition, _ ->
            setListViewHeight(parent, groupPosition)
            return@setOnGroupClickListener false
        }
    }

    private fun categorySelected(postCategory: PostCategory) {
        listener?.categorySelected(postCategory)
    }

    private fun categoryUnselected(postCategory: PostCategory) {
        listener?.categoryUnselected(postCategory)
    }

    /**
     * Flips the row's checkbox, then uses its new state to decide whether the host adds or removes
     * the category.
     */
    private fun handleListElementClick(listElement: View, selectedPostCategory: PostCategory) {
        val checkbox = listElement.findViewById<CheckBox>(R.id.categoriesExpandedListItemCheckbox)
        toggleCheckbox(checkbox)
        if (checkbox.isChecked) {
            categorySelected(selectedPostCategory)
        } else {
            categoryUnselected(selectedPostCategory)
        }
    }

    private fun toggleCheckbox(checkbox: CheckBox) {
        checkbox.isChecked = !checkbox.isChecked
    }

    private fun updateExpandableList() {
        expandableListAdapter.updateSelection(getSelectedCategories().toSet())
    }

    private fun updateCategoriesGroupItemText() {
        // The count comes from the host after the click has been reported. For example, 3 selected
        // ids give post_categories_x_selected formatted with 3.
        val categoriesTitle = view!!.findViewById<TextView>(R.id.categoriesListTitle)
        val selected = getSelectedCategories().size
        categoriesTitle.text = String.format(getString(R.string.post_categories_x_selected), selected)
    }

    private fun getSelectedCategories(): Set<Int> {
        return listener?.getSelectedCategories() ?: setOf()
    }

    /* Whenever a group is clicked, measure the list as it will look once that
    group has toggled and set the list height to fit its content.
     */
    private fun setListViewHeight(listView: ExpandableListView, group: Int) {
        val listAdapter = listView.expandableListAdapter as CustomExpandableListAdapter
        var totalHeight = 0
        var shownRows = 0
        // Each row is measured at the list's current exact width with unbounded height, so wrapped
        // text gets its real height.
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.EXACTLY)
        for (i in 0 until listAdapter.groupCount) {
            // Passing null as convertView makes the adapter build a fresh view just for measuring.
            val groupItem = listAdapter.getGroupView(i, false, null, listView)
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += groupItem.measuredHeight
            shownRows++
            if ((listView.isGroupExpanded(i) && i != group) || !listView.isGroupExpanded(i) && i == group) {
                for (j in 0 until listAdapter.getChildrenCount(i)) {
                    val listItem = listAdapter.getChildView(i, j, false, null, listView)
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                    totalHeight += listItem.measuredHeight
                    shownRows++
                }
            }
        }
        val params = listView.layoutParams
        // Example: two 50 px headers, with clicked group 0 collapsed and holding three 40 px
        // children, and a 1 px divider. The rows sum to 50 + 120 + 50 = 220 over 5 rows, and 4
        // dividers give 224.
        var height = totalHeight + listView.dividerHeight * (shownRows - 1)
        // With no groups the sum is 0 and the divider term is negative, so any height under 10
        // falls back to 200.
        if (height < 10) {
            height = 200
        }
        params.height = height
        listView.layoutParams = params
        listView.requestLayout()
    }

    private fun scrollToBottom() {
        // The scroll is posted with a 10 ms delay, so it runs after the current expand callback
        // has returned rather than inside it.
        view!!.findViewById<LockableNestedScrollView>(R.id.rootScrollView)?.postDelayed({
            view!!.findViewById<LockableNestedScrollView>(R.id.rootScrollView).smoothScrollTo(
                0,
                view!!.findViewById<ExpandableListView>(R.id.categoriesExpandableListView).top
            )
        }, 10)
    }

    private fun scrollToTop() {
        // Moves the root scroll view to its very top. This is called when a category group
        // collapses.
        view!!.findViewById<LockableNestedScrollView>(R.id.rootScrollView)
            .fullScroll(View.FOCUS_UP)
    }
}
