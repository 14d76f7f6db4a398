/*
 * Shows a list of campaigns, each with approve and decline buttons, and tracks for each campaign
 * id which step of the decision it is in. The owner passes in the campaigns and an
 * ApprovalClickListener. Button and thumbnail taps go out through the listener, and the owner
 * calls the show* and reset* methods to move campaigns between states. Those methods write
 * approvalStates and ask RecyclerView to rebind, and bind then reads the state to choose which
 * buttons, spinners or result sections are visible. Views are recycled, so each branch of bind
 * sets the visibility of every part it touches instead of relying on a fresh layout.
 */
package it.quanolio.emplateshop.viper.main.approval.list.listadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.campaign.CouponContent
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.showIfAvailable
import it.quanolio.emplateshop.util.visible

/**
 * Adapter positions are indexes into campaigns, so onBindViewHolder and updateState both depend on
 * this list's order.
 */
class ApprovalListAdapter(
    private val campaigns: List<Campaign>,
    val listener: ApprovalClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * State is keyed by campaign id, not by position, so it stays with the campaign whichever
     * recycled view shows it. Campaigns that share an id share one entry.
     */
    private val approvalStates = mutableMapOf<Int, ApprovalState>()

    /**
     * Every campaign starts as AWAITING_DECISION, so bind finds a state for each row the first
     * time it is shown.
     */
    init {
        campaigns.forEach {
            approvalStates[it.id] = ApprovalState.AWAITING_DECISION
        }
    }

    inner class CampaignViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Rebuilds the whole row from the campaign and its stored state, overwriting anything a
         * previous campaign left in this recycled view.
         */
        fun bind(campaign: Campaign) {
            containerView.findViewById<TextView>(R.id.name).text = campaign.name

            // With a thumbnail, the image is shown and tapping it opens the campaign. Without one,
            // the image view is hidden.
            campaign.thumbnail?.let {
                containerView.findViewById<ImageView>(R.id.thumbnail).visible()
                containerView.context?.let { context ->
                    Image.show(context, containerView.findViewById(R.id.thumbnail), it)
                }

                containerView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener {
                    listener.onViewCampaign(campaign)
                }
            } ?: run {
                containerView.findViewById<ImageView>(R.id.thumbnail).gone()
            }

            // Only the first post period is shown. With three periods, the row displays the first
            // period's start and stop, and the other two are not shown.
            if (campaign.postperiods.size > 0) {
                containerView.findViewById<LinearLayout>(R.id.date_container).visible()
                containerView.findViewById<TextView>(R.id.date_from).text = Dateformatter.formatToDate(campaign.postperiods.first().start)
                containerView.findViewById<TextView>(R.id.date_to).text = Dateformatter.formatToDate(campaign.postperiods.first().stop)
            } else {
                containerView.findViewById<LinearLayout>(R.id.date_container).gone()
            }

            // fromJson can return null, so the safe calls below then pass null to each
            // showIfAvailable.
            val couponContent = CouponContent.fromJson(campaign)
            if (campaign.isValidToEdit()) {
                // Each showIfAvailable returns whether its label and value were shown. The three
                // results decide price_details below: if only a discount is present, the container
                // still shows.
                val showPrice = showIfAvailable(
                    couponContent?.price,
                    containerView.findViewById(R.id.label_price),
                    containerView.findViewById(R.id.price)
                )
                val showPriceBefore = showIfAvailable(
                    couponContent?.priceBefore,
                    containerView.findViewById(R.id.label_before),
                    containerView.findViewById(R.id.before)
                )
                val showDiscount = showIfAvailable(
                    couponContent?.discount,
                    containerView.findViewById(R.id.label_discount),
                    containerView.findViewById(R.id.discount)
                )

                // show containers
                if (showPrice || showPriceBefore || showDiscount) {
                    containerView.findViewById<LinearLayout>(R.id.price_details).visible()
                } else {
                    containerView.findViewById<LinearLayout>(R.id.price_details).gone()
                }

                containerView.findViewById<Button>(R.id.button_view).visible()
                containerView.findViewById<Button>(R.id.button_view).setOnClickListener {
                    listener.onViewCampaign(campaign)
                }
            } else {
                // Rows that are not valid to edit hide all six price labels and values and the
                // view button, so a recycled row cannot keep a previous campaign's prices.
                containerView.findViewById<TextView>(R.id.label_price).gone()
                containerView.findViewById<TextView>(R.id.label_before).gone()
                containerView.findViewById<TextView>(R.id.label_discount).gone()

                containerView.findViewById<TextView>(R.id.price).gone()
                containerView.findViewById<TextView>(R.id.before).gone()
                containerView.findViewById<TextView>(R.id.discount).gone()

                containerView.findViewById<Button>(R.id.button_view).gone()
            }

            // With no entry for this id, the when block is skipped and the decision area is left
            // untouched.
            val state = approvalStates[campaign.id]
            state?.let {
                when (it) {
                    // Both listeners are set again on every bind so that taps report this row's
                    // campaign. Both buttons then get their normal text and icon with no spinner.
                    ApprovalState.AWAITING_DECISION -> {
                        processing()
                        containerView.findViewById<LinearLayout>(R.id.button_delete).setOnClickListener {
                            listener.onDecline(campaign)
                        }
                        deleteButtonVisible()

                        containerView.findViewById<LinearLayout>(R.id.button_approve).setOnClickListener {
                            listener.onApprove(campaign)
                        }
                        approveButtonVisible()
                    }
                    ApprovalState.DELETING -> {
                        // While deleting, only the decline button shows a spinner; approve keeps
                        // its normal text and icon. Both buttons act on this campaign, not on the
                        // one a recycled view showed before.
                        processing()
                        containerView.findViewById<LinearLayout>(R.id.button_delete).setOnClickListener {
                            listener.onDecline(campaign)
                        }
                        containerView.findViewById<LinearLayout>(R.id.button_approve).setOnClickListener {
                            listener.onApprove(campaign)
                        }
                        containerView.findViewById<ProgressBar>(R.id.progress_delete).run {
                            visible()
                        }
                        containerView.findViewById<TextView>(R.id.text_delete).run {
                            gone()
                        }
                        containerView.findViewById<ImageView>(R.id.icon_delete).run {
                            gone()
                        }

                        containerView.findViewById<ProgressBar>(R.id.progress_approve).run {
                            gone()
                        }
                        containerView.findViewById<TextView>(R.id.text_approve).run {
                            visible()
                        }
                        containerView.findViewById<ImageView>(R.id.icon_approve).run {
                            visible()
                        }
                    }
                    // A final outcome hides the button section and shows only the matching result
                    // section. Click listeners are not touched here.
                    ApprovalState.DELETED -> {
                        containerView.findViewById<LinearLayout>(R.id.delete_approve_section).gone()
                        containerView.findViewById<LinearLayout>(R.id.section_approved).gone()
                        containerView.findViewById<LinearLayout>(R.id.section_deleted).visible()
                    }
                    // This is the reverse of DELETING: the spinner goes on approve, and decline
                    // keeps its normal text and icon.
                    ApprovalState.APPROVING -> {
                        processing()
                        containerView.findViewById<LinearLayout>(R.id.button_delete).setOnClickListener {
                            listener.onDecline(campaign)
                        }
                        containerView.findViewById<LinearLayout>(R.id.button_approve).setOnClickListener {
                            listener.onApprove(campaign)
                        }
                        containerView.findViewById<ProgressBar>(R.id.progress_delete).run {
                            gone()
                        }
                        containerView.findViewById<TextView>(R.id.text_delete).run {
                            visible()
                        }
                        containerView.findViewById<ImageView>(R.id.icon_delete).run {
                            visible()
                        }

                        containerView.findViewById<ProgressBar>(R.id.progress_approve).run {
                            visible()
                        }
                        containerView.findViewById<TextView>(R.id.text_approve).run {
                            gone()
                        }
                        containerView.findViewById<ImageView>(R.id.icon_approve).run {
                            gone()
                        }
                    }
                    // Same as DELETED, except that the approved section is shown instead.
                    ApprovalState.APPROVED -> {
                        containerView.findViewById<LinearLayout>(R.id.delete_approve_section).gone()
                        containerView.findViewById<LinearLayout>(R.id.section_deleted).gone()
                        containerView.findViewById<LinearLayout>(R.id.section_approved).visible()
                    }
                }
            }
        }

        /**
         * Shows the button section and hides both result sections. It runs first in every
         * non-final state because a recycled view may still show an APPROVED or DELETED outcome.
         */
        private fun processing() {
            containerView.findViewById<LinearLayout>(R.id.section_approved).gone()
            containerView.findViewById<LinearLayout>(R.id.section_deleted).gone()
            containerView.findViewById<LinearLayout>(R.id.delete_approve_section).visible()
        }

        /**
         * Returns the decline button to its idle look: spinner hidden, text and icon shown.
         */
        private fun deleteButtonVisible() {
            containerView.findViewById<ProgressBar>(R.id.progress_delete).run {
                gone()
            }
            containerView.findViewById<TextView>(R.id.text_delete).run {
                visible()
            }
            containerView.findViewById<ImageView>(R.id.icon_delete).run {
                visible()
            }
        }

        /**
         * Returns the approve button to its idle look: spinner hidden, text and icon shown.
         */
        private fun approveButtonVisible() {
            containerView.findViewById<ProgressBar>(R.id.progress_approve).run {
                gone()
            }
            containerView.findViewById<TextView>(R.id.text_approve).run {
                visible()
            }
            containerView.findViewById<ImageView>(R.id.icon_approve).run {
                visible()
            }
        }
    }

    /**
     * Puts every matching entry back to AWAITING_DECISION and redraws all rows, because any number
     * of positions may change. For example, if two campaigns are APPROVING, both become
     * AWAITING_DECISION after one call.
     */
    private fun resetStateWhere(predicate: (ApprovalState) -> Boolean) {
        // filter copies the matching entries into a new map, so writing back into approvalStates
        // does not change the map being iterated.
        approvalStates.filter { predicate(it.value) }.forEach {
            approvalStates[it.key] = ApprovalState.AWAITING_DECISION
        }
        notifyDataSetChanged()
    }

    /**
     * Writes the new state and redraws only the first row whose campaign has this id. For example,
     * if campaign id 7 is at index 2, notifyItemChanged(2) rebinds that row.
     */
    private fun updateState(campaign: Campaign, state: ApprovalState) {
        approvalStates[campaign.id] = state

        notifyItemChanged(campaigns.indexOfFirst { it.id == campaign.id })
    }

    override fun getItemCount() = campaigns.size

    /**
     * Only CampaignViewHolder is bound. Any other holder type is left as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CampaignViewHolder -> holder.bind(campaigns[position])
        }
    }

    /**
     * viewType is ignored: every row inflates campaign_approval_item without attaching it to the
     * parent, and RecyclerView adds it later.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CampaignViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.campaign_approval_item, parent, false)
        )
    }

    /**
     * Clears every in-progress approval at once, not just one campaign's, and redraws the whole
     * list.
     */
    fun resetApproving() {
        resetStateWhere { it == ApprovalState.APPROVING }
    }

    /**
     * Clears every in-progress decline at once and redraws the whole list.
     */
    fun resetDeleting() {
        resetStateWhere { it == ApprovalState.DELETING }
    }

    /**
     * Each show* method sets one campaign's state through updateState and rebinds only that
     * campaign's row.
     */
    fun showApproved(campaign: Campaign) {
        updateState(campaign, ApprovalState.APPROVED)
    }

    fun showApproving(campaign: Campaign) {
        updateState(campaign, ApprovalState.APPROVING)
    }

    fun showDeleted(campaign: Campaign) {
        updateState(campaign, ApprovalState.DELETED)
    }

    fun showDeleting(campaign: Campaign) {
        updateState(campaign, ApprovalState.DELETING)
    }
}
