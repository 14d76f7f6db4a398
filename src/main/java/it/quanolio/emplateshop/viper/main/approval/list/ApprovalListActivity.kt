/*
 * Passive Android view for the unapproved-campaign list. It renders loading, empty, list and error
 * states and turns user actions into PublishSubject emissions for the presenter to subscribe to.
 * List rows report taps through the ApprovalClickListener methods, which push the campaign into
 * the matching subject. Per-row approving and deleting states are delegated to the
 * ApprovalListAdapter that displayList creates, so those calls do nothing until a list has been
 * shown.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.util.deleteCampaignDialog
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.approval.list.listadapter.ApprovalClickListener
import it.quanolio.emplateshop.viper.main.approval.list.listadapter.ApprovalListAdapter

import kotlinx.android.synthetic.main.activity_approval_list.*

class ApprovalListActivity : ViperAiPassiveActivity<ApprovalListContract.View>(), ApprovalListContract.View, ApprovalClickListener {
    private var deletionDialog: DialogInterface? = null
    private var listAdapter: ApprovalListAdapter? = null

    override val viewClicks: PublishSubject<Campaign> = PublishSubject.create()
    override val approveClicks: PublishSubject<Campaign> = PublishSubject.create()
    override val deleteClicks: PublishSubject<Campaign> = PublishSubject.create()
    override val deleteConfirm: PublishSubject<Campaign> = PublishSubject.create()
    // Emits this Activity on every onStart, not just the first, so subscribers see each return to
    // the screen.
    override val onStart: PublishSubject<Context> = PublishSubject.create()

    override fun confirmDeletion(campaign: Campaign) {
        // The dialog receives deleteConfirm, the stream that carries a confirmed deletion. This is
        // separate from deleteClicks, which only asks for confirmation.
        deleteCampaignDialog(campaign, deleteConfirm, this)
    }

    override fun createPresenter(): ApprovalListPresenter = ApprovalListPresenter()

    override fun dismissDialogs() {
        deletionDialog?.dismiss()
    }

    override fun displayEmpty() {
        approval_progressbar.gone()
        list.gone()
        empty_icon.visible()
        empty_text.visible()
    }

    override fun displayError(error: Throwable) {
        approval_progressbar.gone()
        // The Snackbar is anchored to the first child of the content frame, which is the inflated
        // layout. If the content view is missing or is not a ViewGroup, no message is shown.
        findViewById<View>(android.R.id.content)?.let {
            if (it is ViewGroup)
                it.getChildAt(0)
            else null
        }
            ?.let { Snackbar.make(it, error.toUiFriendlyError(this).localizedMessage, Snackbar.LENGTH_SHORT) }
            ?.let { it.show() }
    }

    override fun displayList(campaigns: List<Campaign>) {
        approval_progressbar.gone()
        empty_icon.gone()
        empty_text.gone()

        list.visible()

        // Each call builds a fresh adapter and layout manager, which drops any per-row approving
        // or deleting state held by the previous adapter.
        listAdapter = ApprovalListAdapter(campaigns, this)

        list.layoutManager = LinearLayoutManager(context)
        list.adapter = listAdapter
    }

    override fun getLayoutId(): Int = R.layout.activity_approval_list

    override fun onApprove(campaign: Campaign) {
        approveClicks.onNext(campaign)
    }

    override fun onDecline(campaign: Campaign) {
        deleteClicks.onNext(campaign)
    }

    override fun onStart() {
        super.onStart()
        onStart.onNext(this)
    }

    override fun onViewCampaign(campaign: Campaign) {
        viewClicks.onNext(campaign)
    }

    override fun resetApproving() {
        listAdapter?.resetApproving()
    }

    override fun resetDeleting() {
        listAdapter?.resetDeleting()
    }

    override fun showApproved(campaign: Campaign) {
        listAdapter?.showApproved(campaign)
    }

    override fun showApproving(campaign: Campaign) {
        listAdapter?.showApproving(campaign)
    }

    override fun showDeleted(campaign: Campaign) {
        listAdapter?.showDeleted(campaign)
    }

    override fun showDeleting(campaign: Campaign) {
        listAdapter?.showDeleting(campaign)
    }

    // Hides the empty and list views so only the progress bar shows. The empty, error and list
    // display methods each hide the bar again.
    override fun showLoading() {
        empty_icon.gone()
        empty_text.gone()
        list.gone()

        approval_progressbar.visible()
    }
}
