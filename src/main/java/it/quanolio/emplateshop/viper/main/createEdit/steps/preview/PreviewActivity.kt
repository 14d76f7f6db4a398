/*
 * Shows a full-screen preview of a campaign built from data passed in the launching intent:
 * details, period and an image array. The images go into a pager with its edit and delete buttons
 * turned off, the text fields are filled in, and each price row is hidden when it has no value.
 * The title comes from the signed-in user's shop, and the redeem button appears only for
 * redeemable campaigns.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.preview

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImageButtonListener
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImagePagerAdapter

import kotlinx.android.synthetic.main.activity_preview_immersive.*

class PreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_immersive)

        val details = intent.getParcelableExtra<CampaignDetails>(IntentKeys.DETAILS.name)
        val period = intent.getParcelableExtra<Period>(IntentKeys.PERIOD.name)
        // Each array element is cast to Media, so any other parcelable type here throws
        // ClassCastException.
        val images = intent.getParcelableArrayExtra(IntentKeys.IMAGES.name).map { it as Media }

        val currentUser = Auth.currentUser()

        // If no user is signed in, the title is set to null.
        title = currentUser?.shop?.name

        campaign_thumbnail.adapter = ImagePagerAdapter(this, images, object : ImageButtonListener {
            override fun shouldShowButtons(): Boolean {
                return false
            }

            override fun onEditButtonClicked(media: Media) {
            }

            override fun onDeleteButtonClicked(media: Media) {
            }
        })

        // Each key pairs a label view with its value view so that both can be hidden together. For
        // example, a null discount hides label_discount and discount, while a price of 10 just
        // sets the price text.
        val texts = mapOf(
            (label_before to before) to details.priceBefore,
            (label_price to price) to details.price,
            (label_discount to discount) to details.discount
        )

        campaign_title.text = details.title
        campaign_description.text = details.description
        campaign_expires.text = Dateformatter.expiresString(period.stopDate)

        texts.forEach { (views, text) ->
            if (text.isNullOrEmpty()) {
                views.first.gone()
                views.second.gone()
            } else {
                views.second.text = text
            }
        }

        // The button is only ever made visible here and never hidden, so otherwise its layout
        // default applies.
        if (details.redeemable) {
            button_redeem.visible()
        }
    }
}
