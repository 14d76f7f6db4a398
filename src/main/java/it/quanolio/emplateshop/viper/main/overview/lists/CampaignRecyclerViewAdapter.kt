/*
 * Displays a list of campaigns in a RecyclerView, or a single placeholder row when the list is
 * empty. getItemCount and getItemViewType decide between the two row kinds. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands each holder either its campaign or the
 * tab type. A campaign row fills in its thumbnail, labels, prices, parameters, dates and counters,
 * and routes every button click to the shared CampaignClickListener. setItems swaps the backing
 * list and redraws every row.
 */
package it.quanolio.emplateshop.viper.main.overview.lists

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_campaign_item.view.*
import kotlinx.android.synthetic.main.fragment_empty_item.view.*

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.AuthorType
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.campaign.CouponContent
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.showIfAvailable
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.overview.CampaignClickListener

import java.util.Locale

/**
 * View type for a row bound to one campaign.
 */
const val TYPE_CAMPAIGN = 0

/**
 * View type for the lone placeholder row used when there are no campaigns.
 */
const val TYPE_EMPTY = 1

/**
 * campaigns is a var so setItems can replace it, and tabType selects which placeholder strings the
 * empty row shows.
 */
class CampaignRecyclerViewAdapter(private var campaigns: List<Campaign>, val listener: CampaignClickListener, private val tabType: TabType) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * An empty list still reports one item so the placeholder row exists; for example, 0 campaigns
     * gives 1 and 3 campaigns give 3.
     */
    override fun getItemCount() = if (campaigns.isEmpty()) 1 else campaigns.size

    /**
     * The type depends only on whether the list is empty and never on position, so an empty list
     * makes row 0 TYPE_EMPTY.
     */
    override fun getItemViewType(position: Int) = if (campaigns.isEmpty()) TYPE_EMPTY else TYPE_CAMPAIGN

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the holder's class; the holder class always matches the type that
        // getItemViewType reported for this position.
        when (holder) {
            is CampaignViewHolder -> {
                // Indexing is in range because campaign holders exist only for a non-empty list,
                // where the item count equals campaigns.size.
                val campaign = campaigns[position]
                holder.bind(campaign)
            }
            is EmptyViewHolder -> {
                holder.bind(tabType)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_EMPTY -> {
                val context = parent.context
                val inflater = LayoutInflater.from(context)
                val view = inflater.inflate(R.layout.fragment_empty_item, parent, false)
                return EmptyViewHolder(view)
            }
            TYPE_CAMPAIGN -> {
                val context = parent.context
                val inflater = LayoutInflater.from(context)
                val view = inflater.inflate(R.layout.fragment_campaign_item, parent, false)
                return CampaignViewHolder(view)
            }
        }
        // Reached only for a view type other than the two constants, which getItemViewType does
        // not produce.
        throw RuntimeException("View type should be either TYPE_EMPTY or TYPE_CAMPAIGN")
    }

    /**
     * Every row is rebound after this, and going between empty and non-empty changes the type of
     * row 0.
     */
    fun setItems(campaigns: List<Campaign>) {
        this.campaigns = campaigns
        notifyDataSetChanged()
    }

    inner class EmptyViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Picks the placeholder text from the follower count of the current user's shop.
         */
        fun bind(tabType: TabType) = with(containerView) {
            conversation_onstraint_empty_cl.visible()
            val followers = Auth.currentUser()?.shop?.totalFollowers
            // More than 10 followers uses the formatted string with the count, so 11 shows the
            // many-followers text with 11. A count of 10 or less, or a missing user or shop, uses
            // the few-followers text.
            empty_text.text = if (followers != null && followers > 10) {
                context?.getString(tabType.manyFollowersString)?.let { text ->
                    String.format(text, followers)
                }
            } else {
                context?.getString(tabType.fewFollowersString)
            }
        }
    }

    inner class CampaignViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * with(containerView) resolves the synthetic ids against this row. Each section sets
         * visibility in both branches because a recycled row still holds the previous campaign's
         * state.
         */
        fun bind(campaign: Campaign) = with(containerView) {
            // Thumbnail
            val media = campaign.thumbnail
            if (media != null) {
                thumbnail.visible()
                // Image.loadScaled is given both the thumbnail and its container, and the tap
                // handler passes this campaign to the listener.
                Image.loadScaled(thumbnail, image_container, media)
                thumbnail.setOnClickListener {
                    listener.onCampaignThumbnail(campaign)
                }
            } else {
                thumbnail.gone()
            }
            // An empty string means no label applies, and in that case the label view is hidden.
            val labelChainText = calculateCampaignLabel(context, campaign)
            // label
            if (labelChainText.isNotEmpty()) {
                label_chain.visible()
                label_chain.text = labelChainText
            } else {
                label_chain.gone()
            }

            // Name
            name.text = campaign.name
            // Content
            val content = CouponContent.fromJson(campaign)
            // If isValidToEdit is false, all price labels and values are hidden without checking
            // the parsed content.
            if (campaign.isValidToEdit()) {
                // Full price
                val fullPriceAvailable = showIfAvailable(content?.price, label_price, price)

                // Price before
                val priceAvailable = showIfAvailable(content?.priceBefore, label_before, before)

                // Discount
                val discountAvailable = showIfAvailable(content?.discount, label_discount, discount)

                // If there is no information, hide the whole block
                if (fullPriceAvailable || priceAvailable || discountAvailable) {
                    price_details.visible()
                } else {
                    price_details.gone()
                }
            } else {
                label_price.gone()
                label_before.gone()
                label_discount.gone()
                price.gone()
                before.gone()
                discount.gone()
            }
            // Campaign parameters
            val parameters = campaign.parameters
            // A null or empty parameter collection hides the container.
            if (parameters != null && parameters.isNotEmpty()) {
                parameters_container.visible()
                // Clears the text views added on an earlier bind of this recycled row; otherwise
                // the entries would pile up.
                parameters_container.removeAllViews()
                for ((key, value) in parameters.toMap()) {
                    val textView = TextView(containerView.context)
                    textView.textSize = 13f
                    // setPadding takes pixels, so this is 5px above and below.
                    textView.setPadding(0, 5, 0, 5)
                    containerView.context?.resources?.let { resources ->
                        textView.setTextColor(resources.getColor(R.color.headline_black))
                    }
                    textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    textView.gravity = Gravity.START
                    // create the correct string
                    val spannableStringBuilder = SpannableStringBuilder(key + ": ");

                    // A null or empty value shows the localized free_text in bold. Otherwise the
                    // values are joined with ", ", so key "Size" with values S and M shows "Size:
                    // S, M" with "S, M" in bold.
                    if (value == null || value.isEmpty()) {
                        containerView.context?.resources?.let { resources: Resources ->
                            val freeText: String = resources.getString(R.string.free_text)
                            val boldSpannableString: SpannableString = SpannableString(freeText)
                            // The bold span covers the whole appended text and, being exclusive at
                            // both ends, does not grow into later text.
                            boldSpannableString.setSpan(StyleSpan(Typeface.BOLD), 0, freeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spannableStringBuilder.append(boldSpannableString)
                        }
                    } else {
                        val boldSpannableString: SpannableString = SpannableString(value.joinToString())
                        boldSpannableString.setSpan(StyleSpan(Typeface.BOLD), 0, value.joinToString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableStringBuilder.append(boldSpannableString)
                    }
                    textView.text = spannableStringBuilder
                    // add the view
                    parameters_container.addView(textView)
                }

            } else {
                parameters_container.gone()
            }
            // Valid Dates
            if (campaign.postperiods.size > 0) {
                date_container.visible()
                date_from.text = Dateformatter.formatToDate(campaign.postperiods.first().start)
                date_to.text = Dateformatter.formatToDate(campaign.postperiods.first().stop)
            } else {
                date_container.gone()
            }

            //Edit button
            button_edit.setOnClickListener {
                listener.onCampaignEdit(campaign)
            }
            // Stock button
            if (campaign.collectible) {
                // The stock button is shown and wired only for collectible campaigns, and it is
                // hidden again otherwise.
                containerView.findViewById<Button>(R.id.button_update_stock).visibility = View.VISIBLE
                containerView.findViewById<Button>(R.id.button_update_stock).setOnClickListener {
                    listener.onCampaignViewStockClicked(campaign)
                }
            } else {
                containerView.findViewById<Button>(R.id.button_update_stock).visibility = View.GONE
            }
            // Delete button
            button_delete.setOnClickListener {
                listener.onCampaignDelete(campaign)
            }
            //Views
            views.text = campaign.views.toString()
            //Mall visit (if available)
            if (campaign.mallVisits != null) {
                containerView.findViewById<TextView>(R.id.mall_visits).text = campaign.mallVisits.toString()
                containerView.findViewById<Group>(R.id.mall_visits_group).visible()
            } else {
                containerView.findViewById<Group>(R.id.mall_visits_group).gone()
            }
            //Redemptions (if available)
            if (content?.redeemable == true) {
                containerView.findViewById<LinearLayout>(R.id.redemptions_block).visible()
                redemptions.text = campaign.redemptions.toString()
            } else {
                containerView.findViewById<LinearLayout>(R.id.redemptions_block).gone()
            }

            // button for mall visits
            mall_visits_info_button.setOnClickListener {
                listener.mallVisitsInfoButtonClicked();
            }
        }

        /**
         * Adds uppercase labels in a fixed order: chain, click-and-collect, then approval needed.
         * They are joined with " | ", so a chain campaign that is not approved yields two labels
         * separated by a bar, and a campaign with no flags yields an empty string. Uppercasing
         * uses the default locale.
         */
        fun calculateCampaignLabel(context: Context, campaign: Campaign): String {
            val labels: ArrayList<String> = arrayListOf()
            if (campaign.authorType == AuthorType.Chain) {
                labels.add(context.getString(R.string.chain_campaign).toUpperCase(Locale.getDefault()))
            }
            if (campaign.collectible) {
                labels.add(context.getString(R.string.click_and_collect).toUpperCase(Locale.getDefault()))
            }

            // Added for any campaign whose approved flag is false, whatever its other flags are.
            if (!campaign.approved) {
                labels.add(context.getString(R.string.need_mall_approval).toUpperCase(Locale.getDefault()))

            }
            return labels.joinToString(separator = " | ")
        }

    }
}
