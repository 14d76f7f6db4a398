/*
 * Shows a compact preview step of a campaign wizard, pulling its data from the hosting activity
 * through the Previewer interface. The host is captured in onAttach and released in onDetach, and
 * the layout is inflated in onCreateView. onSelected rebinds every field from the host each time
 * the step is selected. It fills in the price rows, dates, shop name and first image, and wires a
 * read-more button that opens PreviewActivity with the full data.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.preview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.stepstone.stepper.VerificationError

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Shop
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.showIfAvailable
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.AbstractStepFragment

import kotlinx.android.synthetic.main.fragment_preview.view.*

import org.jetbrains.anko.startActivity

class PreviewFragment : AbstractStepFragment() {

    /**
     * Kept from onCreateView so onSelected can look up views; it stays null before inflation,
     * which turns those lookups into no-ops.
     */
    private var inflatedView: View? = null
    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null, every getter
     * call below yields null.
     */
    private var parent: Previewer? = null

    /**
     * Any getter may return null, and the preview code treats null as missing data rather than as
     * an error.
     */
    interface Previewer {
        fun getCampaignDetails(): CampaignDetails?
        fun getImages(): List<Media>?
        fun getPeriod(): Period?
        fun getShop(): Shop?
    }

    override fun getToastContainerId(): Int {
        return R.id.preview_fragment_toast_wrapper
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement Previewer, since the preview has no other
        // data source.
        if (context is Previewer) {
            parent = context
        } else {
            throw RuntimeException("$context must implement Previewer")
        }
    }

    /**
     * Returning null reports no verification error, so this step never blocks the stepper.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        inflatedView = inflater.inflate(R.layout.fragment_preview, container, false)
        return inflatedView
    }

    override fun onDetach() {
        super.onDetach()
        parent = null
    }

    override fun onSelected() {
        val data = parent?.getCampaignDetails()
        val period = parent?.getPeriod()
        val media = parent?.getImages()
        // An empty or null list gives null.
        val first = media?.firstOrNull()
        val shop = parent?.getShop()

        inflatedView?.findViewById<TextView?>(R.id.name)?.apply {
            text = data?.title
        }
        // price_details stays visible when at least one of these three calls returns true. For
        // example, having only a discount keeps it visible, while having none hides it.
        val priceVisible = showIfAvailable(data?.price, view!!.label_price, view!!.price)
        val priceBeforeVisible =
            showIfAvailable(data?.priceBefore, view!!.label_before, view!!.before)
        val discountVisible =
            showIfAvailable(data?.discount, view!!.label_discount, view!!.discount)

        if (priceVisible || priceBeforeVisible || discountVisible) {
            view!!.price_details.visible()
        } else {
            view!!.price_details.gone()
        }

        // A null period or date leaves the text set to null.
        inflatedView?.findViewById<TextView>(R.id.date_from)?.let { textView ->
            textView.text = period?.startDate?.let { Dateformatter.formatToDate(it) }
        }

        inflatedView?.findViewById<TextView>(R.id.date_to)?.let { textView ->
            textView.text = period?.stopDate?.let { Dateformatter.formatToDate(it) }
        }

        inflatedView?.findViewById<TextView>(R.id.preview_shop_name)?.let { textView ->
            textView.text = shop?.name
        }

        val thumbnail = inflatedView?.findViewById<ImageView>(R.id.preview_list_thumbnail)
        // Image loading needs both the thumbnail view and a first media item; an empty list skips
        // both calls.
        if (thumbnail != null && first != null) {
            inflatedView?.findViewById<FrameLayout>(R.id.preview_list_ll)?.let {
                Image.loadScaled(
                    thumbnail,
                    it,
                    first
                )
            }

            context?.let {
                Image.show(it, thumbnail, first)
            }
        }

        // Details and period are fetched again at click time, while media is the list captured
        // when onSelected ran.
        inflatedView?.findViewById<Button>(R.id.preview_read_more)?.let { readMoreButton ->
            readMoreButton.setOnClickListener {
                activity?.let { current ->
                    current.startActivity<PreviewActivity>(
                        IntentKeys.DETAILS.name to parent?.getCampaignDetails(),
                        IntentKeys.PERIOD.name to parent?.getPeriod(),
                        IntentKeys.IMAGES.name to media?.toTypedArray()
                    )
                }
            }
        }
    }
}
