/*
 * Shows the shop's campaigns in a three-tab pager (positions 0 to 2: active, upcoming, expired)
 * and turns user actions into emissions on PublishSubjects exposed through CampaignsContract.View.
 * Contract calls drive it the other way: showLoading builds the pager adapter and tab listeners,
 * populatePage fills one tab and its label, and showApproval and showBadge control the approval
 * menu item. Screen-tracking start and stop events go out on uiEvents when the view is created,
 * when tabs change and when the view is destroyed. The approval flag and badge count outlive menu
 * re-inflation, and the toast manager is rebuilt for each new view.
 */
package it.quanolio.emplateshop.viper.main.overview

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.view.RxView

import com.mateuszkoslacz.moviper.base.view.fragment.autoinject.passive.ViperAiPassiveFragment
import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.CampaignClick
import it.quanolio.emplateshop.data.local.ViewClick
import it.quanolio.emplateshop.util.deleteCampaignDialog
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.invisible
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.util.toast.QuanolioToastData
import it.quanolio.emplateshop.util.toast.QuanolioToastManager
import it.quanolio.emplateshop.viper.common.event.LifecycleEvents
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.overview.events.CampaignEvents
import it.quanolio.emplateshop.viper.main.overview.lists.CampaignPagerAdapter
import it.quanolio.emplateshop.viper.main.overview.lists.TabType
import it.quanolio.emplateshop.viper.widgets.QuanolioBottomSheetDialog

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert

/**
 * Implements CampaignClickListener so the CampaignPagerAdapter built in setupPagerAndTabs, which
 * receives this fragment, can forward per-campaign actions into the subjects below.
 */
class CampaignsFragment : ViperAiPassiveFragment<CampaignsContract.View>(),
    CampaignsContract.View,
    AnkoLogger,
    CampaignClickListener {
    /**
     * Emits the fragment itself each time onStart runs, after super.onStart has completed.
     */
    override val onStart: PublishSubject<CampaignsContract.View> = PublishSubject.create()

    /**
     * Built lazily on first use, so it needs the view to exist with a RelativeLayout toast
     * container; onDestroyView resets it, so a recreated view gets its own.
     */
    private var quanolioToastManager = lazy { createToastManager() }

    /**
     * Carries tracking and lifecycle events and, through the subscription made in onViewCreated,
     * every subtitle click.
     */
    override val uiEvents = PublishSubject.create<UiEvent>()
    override val approvalClicks: PublishSubject<ButtonClick> = PublishSubject.create()
    override val stockStatusClicks: PublishSubject<Campaign> = PublishSubject.create()
    override val campaignClicks: PublishSubject<CampaignClick> = PublishSubject.create()
    override val deleteCampaignClicks: PublishSubject<Campaign> = PublishSubject.create()
    /**
     * Never fed by this class directly; it is handed to deleteCampaignDialog in
     * showDeleteConfirmation.
     */
    override val deleteConfirmed: PublishSubject<Campaign> = PublishSubject.create()
    override val showGuideDialogClicks: PublishSubject<ButtonClick> = PublishSubject.create()
    /**
     * Emits for both the skip and the show buttons of the onboarding dialog, while
     * showGuideDialogClicks emits only for the show button.
     */
    override val setOnboardingReservationGuideAction: PublishSubject<ViewClick<View>> = PublishSubject.create()
    override val guideDialogDismiss: PublishSubject<ViewClick<DialogInterface>> = PublishSubject.create()
    override val mallVisitsInfoButtonClicked: PublishSubject<ButtonClick> = PublishSubject.create()

    private var pagerAdapter: CampaignPagerAdapter? = null
    /**
     * Set only by showApproval and never cleared here, so once true every menu re-creation
     * inflates the approval item.
     */
    private var shouldShowApproval: Boolean = false
    /**
     * Stays null until a menu with the approval item has been inflated, so showBadge calls made
     * before that only store the count.
     */
    private var approvalActionView: View? = null
    /**
     * Holds the unclamped count so onCreateOptionsMenu can redraw the badge on the freshly
     * inflated action view.
     */
    private var approvalBadgeCount: Int = 0
    /**
     * Kept after dismissal, so showBottomSheetDialog builds and shows the dialog at most once per
     * fragment instance.
     */
    var onboardingDialog: QuanolioBottomSheetDialog? = null

    override fun createPresenter() = CampaignsPresenter()

    override fun getLayoutId() = R.layout.fragment_campaigns

    override fun mallVisitsInfoButtonClicked() {
        mallVisitsInfoButtonClicked.onNext(ButtonClick(R.id.mall_visits_info_button))
    }

    override fun networkDone() {
        // Requires the view to exist; it is called by populatePage and showLoadingError as well as
        // directly by the contract.
        view!!.findViewById<ProgressBar>(R.id.campaigns_progressbar)?.gone()
    }

    override fun onCampaignDelete(campaign: Campaign) {
        // The click is emitted before the tracking event, and tracking happens when deletion is
        // requested, not when it is confirmed.
        deleteCampaignClicks.onNext(campaign)
        uiEvents.onNext(CampaignEvents.CampaignDeletedTrackEvent(campaign.id, campaign.name))
    }

    override fun onCampaignEdit(campaign: Campaign) {
        // The flag is true for the edit action and false for a thumbnail tap; both share
        // campaignClicks.
        campaignClicks.onNext(CampaignClick(campaign, true))
    }

    override fun onCampaignThumbnail(campaign: Campaign) {
        campaignClicks.onNext(CampaignClick(campaign, false))
    }

    override fun onCampaignViewStockClicked(campaign: Campaign) {
        stockStatusClicks.onNext(campaign)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // showApproval invalidates the options menu, so this branch runs again once the flag has
        // been set.
        if (shouldShowApproval) {
            inflater.inflate(R.menu.overview_menu, menu)
            approvalActionView = menu.findItem(R.id.campaign_approval_item)
                ?.actionView
            approvalActionView
                ?.findViewById<RelativeLayout>(R.id.approval_menu_item)
                ?.setOnClickListener { approvalClicks.onNext(ButtonClick(R.id.approval_menu_item)) }
            // Re-applies the stored count because each inflation produces a new action view
            // without a badge.
            showBadge(approvalBadgeCount)
        } else
            super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so the host calls onCreateOptionsMenu for this fragment at all.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // Reads the pager's current item to stop tracking the screen that was visible; a position
        // outside 0 to 2 makes getScreenNameForPosition throw.
        val viewPager = view!!.findViewById<ViewPager>(R.id.campaign_viewpager)
        uiEvents.onNext(EventLogEvents.StopScreenTrackEvent(getScreenNameForPosition(viewPager.currentItem)))
        // A fresh lazy replaces the old manager, so the next view's toast container is looked up
        // again instead of reusing the destroyed one.
        quanolioToastManager = lazy { createToastManager() }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        onStart.onNext(this@CampaignsFragment)
    }

    @SuppressLint("RxSubscribeDetector")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.campaigns_toolbar))
        val viewPager = view.findViewById<ViewPager>(R.id.campaign_viewpager)
        // The position is read before showLoading attaches an adapter, and it is paired with the
        // stop event sent in onDestroyView.
        uiEvents.onNext(CampaignEvents.StartScreenTrackEvent(getCurrentTabForPosition(viewPager.currentItem)))
        uiEvents.onNext(LifecycleEvents.OnViewCreated)
        // Every click on the subtitle becomes the single SubtitleClicked event on uiEvents.
        RxView.clicks(view.findViewById<TextView>(R.id.subtitle))
            .map { CampaignEvents.SubtitleClicked }
            .subscribe(uiEvents)
    }

    override fun populatePage(
        campaigns: List<Campaign>,
        tabType: TabType
    ) {
        networkDone()
        // pagerAdapter is null until showLoading has run, so items delivered earlier are dropped,
        // although the tab label below is still updated.
        pagerAdapter?.setAdapterItems(campaigns, tabType)
        updateTabText(campaigns, tabType)
    }

    override fun showApproval() {
        shouldShowApproval = true
        activity?.invalidateOptionsMenu()
    }

    override fun showBadge(numberOfCampaignsToApprove: Int) {
        approvalBadgeCount = numberOfCampaignsToApprove
        // A count of zero hides the badge text rather than showing "0".
        if (numberOfCampaignsToApprove == 0) {
            approvalActionView?.findViewById<View>(R.id.approval_item_text)?.also {
                it.invisible()
            }
            return
        }
        // Clamped for display only, so 14 campaigns show "9" while approvalBadgeCount keeps 14.
        val size = if (numberOfCampaignsToApprove > 9) 9 else numberOfCampaignsToApprove
        approvalActionView?.findViewById<TextView>(R.id.approval_item_text)?.also {
            it.visible()
            it.background = context!!.getDrawable(R.drawable.orange_circle)
            it.text = size.toString()
        }
    }

    override fun showBottomSheetDialog() {
        // When activity is null the dialog stays null, and a later call tries to build it again.
        if (onboardingDialog == null) {
            onboardingDialog =
                    activity?.let {
                        QuanolioBottomSheetDialog(
                            it,
                            getString(R.string.reservation_guide_up_dialog_title),
                            getString(R.string.reservation_guide_up_dialog_msg),
                            getString(R.string.reservation_guide_up_skip_button),
                            getString(R.string.reservation_guide_up_show_button)
                        )
                    }
            // Clears the window background so only the dialog's own drawable shows.
            onboardingDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
            onboardingDialog?.onQuanolioDialogListener = object : QuanolioBottomSheetDialog.OnQuanolioDialogListener {
                override fun onCancelButtonClickListener(v: View) {
                    setOnboardingReservationGuideAction.onNext(ViewClick(v))
                    onboardingDialog?.dismiss()
                }

                override fun onDialogDismissListener(dialog: DialogInterface) {
                    guideDialogDismiss.onNext(ViewClick(dialog))
                }

                override fun onRightButtonClickListener(v: View) {
                    setOnboardingReservationGuideAction.onNext(ViewClick(v))
                    showGuideDialogClicks.onNext(ButtonClick(R.id.btn_bottomsheet_give_permision))
                    onboardingDialog?.dismiss()
                }
            }
            onboardingDialog?.show()
        }
    }

    override fun showCurrentShop(shop: ManageableShop) {
        // The accent colour span covers the whole shop name, from 0 to its length.
        SpannableString(shop.name)
            .apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.colorAccent)),
                    0,
                    shop.name.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            .also {
                setCurrentlyManagedShopAsSubtitle(it)
            }
            .also {
                view!!.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
            }
    }

    override fun showDeleteConfirmation(campaign: Campaign) {
        // The deleteConfirmed subject goes to the dialog helper together with the campaign.
        deleteCampaignDialog(campaign, deleteConfirmed, context!!)
    }

    override fun showEditError(campaign: Campaign) {
        val alertDialog = activity?.alert(
            R.string.campaign_not_supported,
            R.string.not_supported
        )
        alertDialog?.show()
    }

    override fun showLoading() {
        view!!.findViewById<ProgressBar>(R.id.campaigns_progressbar)?.visible()
        // Each call replaces the adapter and re-registers the tab listeners, so previously
        // populated items are discarded.
        setupPagerAndTabs()
    }

    override fun showLoadingError(error: Throwable) {
        networkDone()
        // The throwable is first mapped by toUiFriendlyError, and only its localized message is
        // shown.
        val alertDialog = activity?.alert(
            message = error
                .toUiFriendlyError(context!!)
                .localizedMessage
        )
        alertDialog?.show()
    }

    override fun showMallVisitsInfoToast() {
        // The toast never times out and cannot be cancelled; only its close button hides it and
        // also clears any queued toasts.
        quanolioToastManager.value.show(
            QuanolioToastData.ToastDataBuilder()
                .setMessage(context, R.string.mall_visits_explanation)
                .setIcon(R.drawable.toast_icon_question)
                .addToastButton(R.string.close, View.OnClickListener { quanolioToastManager.value.hideToastAndClearQueue() })
                .setCancelable(false)
                .makeInfinite()
                .build()
        )
    }

    /*******************************************************************************************************************
     * PRIVATE
     ******************************************************************************************************************/

    private fun createToastManager(): QuanolioToastManager {
        // A null view also reaches the else branch, so building the manager before the view exists
        // or after it is gone throws.
        return when (val container = view?.findViewById<ViewGroup>(R.id.campaigns_fragment_toast_wrapper)) {
            is RelativeLayout -> QuanolioToastManager(requireActivity(), container)
            else -> throw IllegalArgumentException("Toast container layout must be an instance of RELATIVE LAYOUT")
        }
    }

    /*
     *******************************************************************************************************************
     * PRIVATE
     *******************************************************************************************************************
     */

    private fun getCurrentTabForPosition(position: Int): TabType = when (position) {
        // These indices must match getScreenNameForPosition and the tabIndex values in
        // updateTabText; positions above 2 throw.
        0 -> TabType.ACTIVE
        1 -> TabType.UPCOMING
        2 -> TabType.EXPIRED
        else -> throw IllegalStateException("Not all tab values ar implemented. Please implement them")
    }

    /**
     * Mirrors getCurrentTabForPosition in the same order; used for stop events while that one is
     * used for start events.
     */
    private fun getScreenNameForPosition(position: Int): ScreenName = when (position) {
        0 -> ScreenName.OVERVIEW_ACTIVE
        1 -> ScreenName.OVERVIEW_UPCOMING
        2 -> ScreenName.OVERVIEW_EXPIRED
        else -> throw IllegalStateException("Not all tab values ar implemented. Please implement them")
    }

    private fun setCurrentlyManagedShopAsSubtitle(shop: SpannableString) {
        // The plain prefix is set first, and then a space and the spanned name are appended so the
        // colour span survives.
        view!!.findViewById<TextView>(R.id.subtitle).text =
                this@CampaignsFragment.resources.getString(R.string.you_are_managing)
        view!!.findViewById<TextView>(R.id.subtitle).append(" ")
        view!!.findViewById<TextView>(R.id.subtitle).append(shop)
    }

    private fun setupPagerAndTabs() {
        // A new adapter is created on every call; clearing the page listeners stops repeated calls
        // from stacking duplicate listeners.
        pagerAdapter = CampaignPagerAdapter(context!!, this)
        with(view!!.findViewById<ViewPager>(R.id.campaign_viewpager)) {
            adapter = pagerAdapter
            clearOnPageChangeListeners()
        }
        view!!.findViewById<TabLayout>(R.id.tab_layout).clearOnTabSelectedListeners()
        view!!.findViewById<ViewPager>(R.id.campaign_viewpager)
            .addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(view!!.findViewById(R.id.tab_layout)))
        // Each tab gets a TextView custom view so updateTabText can rewrite its label, and tab 0
        // starts in the selected style.
        for (i in 0 until view!!.findViewById<TabLayout>(R.id.tab_layout).tabCount) {
            var tab = view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)
            if (tab != null && tab.customView == null) {
                TextView(context).also {
                    tab.customView = it
                    it.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    it.text = tab.text
                    it.setTextAppearance(context, if (i == 0) R.style.TabsSelected else R.style.TabsNormal)
                }
            } else if (tab?.customView is TextView) {
                (tab.customView as TextView).also {
                    it.setTextAppearance(context, if (i == 0) R.style.TabsSelected else R.style.TabsNormal)
                }
            }
        }
        // On selection the pager moves, the label is restyled and tracking starts; on unselection
        // the label is restyled and tracking for that tab stops.
        view!!.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Nothing to do
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                view!!.findViewById<ViewPager>(R.id.campaign_viewpager).setCurrentItem(tab.position, true)
                (tab.customView as TextView?)?.setTextAppearance(context, R.style.TabsSelected)
                uiEvents.onNext(CampaignEvents.StartScreenTrackEvent(getCurrentTabForPosition(tab.position)))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                (tab.customView as TextView?)?.setTextAppearance(context, R.style.TabsNormal)
                uiEvents.onNext(EventLogEvents.StopScreenTrackEvent(getScreenNameForPosition(tab.position)))

            }
        })
    }

    private fun updateTabText(
        tabCampaigns: List<Campaign>?,
        type: TabType
    ) {
        val tabIndex: Int
        val countRes: Int
        val plainRes: Int
        // Other TabType values return without any change.
        when (type) {
            TabType.ACTIVE -> {
                tabIndex = 0
                countRes = R.string.active_count
                plainRes = R.string.active
            }
            TabType.UPCOMING -> {
                tabIndex = 1
                countRes = R.string.upcoming_count
                plainRes = R.string.upcoming
            }
            TabType.EXPIRED -> {
                tabIndex = 2
                countRes = R.string.expired_count
                plainRes = R.string.expired
            }
            else -> return
        }
        (view!!.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tabIndex)?.customView as? TextView)?.also {
            // A null or empty list shows the plain label; otherwise the count string is formatted,
            // so three active campaigns fill active_count with 3.
            it.text =
                    if (tabCampaigns.isNullOrEmpty()) context!!.getString(plainRes) else String.format(
                        context!!.getString(countRes),
                        tabCampaigns.size
                    )
        }
    }

}
