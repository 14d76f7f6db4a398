/*
 * Shows one campaign for approval and turns its edit, approve and delete buttons into ButtonClick
 * streams for a presenter built from the launching intent. Every progress and confirmation dialog
 * it opens goes into one list, so dismissDialogs can close all of them at once. displayCampaign
 * fills the views from already loaded images, details and period, hiding the expiry line and any
 * empty price row. Deletion confirmations come back through a PublishSubject that the confirmation
 * dialog is given.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar

import com.jakewharton.rxbinding2.view.RxView
import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.Dateformatter
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.util.deleteCampaignDialog
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImagePagerAdapter
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImageButtonListener

import org.jetbrains.anko.indeterminateProgressDialog

class ApprovalDetailActivity : ViperAiPassiveActivity<ApprovalDetailContract.View>(), ApprovalDetailContract.View {
    /**
     * Records every dialog this activity opens; dismissDialogs closes them and empties the list.
     */
    private val dialogs = mutableListOf<DialogInterface>()

    override fun getLayoutId() = R.layout.activity_approval_detail

    // the emitted click ids come from the shop admin resources
    override val editClicks: Observable<ButtonClick> by lazy {
        // Lazy, so findViewById runs only after the layout is set. Each click is tagged with its
        // button's own view id.
        RxView.clicks(findViewById<LinearLayout>(R.id.button_edit)).map { ButtonClick(R.id.button_edit) }
    }
    override val approveClicks: Observable<ButtonClick> by lazy {
        RxView.clicks(findViewById<LinearLayout>(R.id.button_approve)).map { ButtonClick(R.id.button_approve) }
    }
    override val deleteClicks: Observable<ButtonClick> by lazy {
        RxView.clicks(findViewById<LinearLayout>(R.id.button_delete)).map { ButtonClick(R.id.button_delete) }
    }

    /**
     * A hot subject, so confirmations emitted before anything subscribes are lost.
     */
    override val deleteConfirm = PublishSubject.create<Campaign>()

    override fun confirmDeletion(campaign: Campaign) {
        // The dialog is handed deleteConfirm to emit into, and it is recorded so dismissDialogs
        // can close it.
        dialogs.add(deleteCampaignDialog(campaign, deleteConfirm, this))
    }

    override fun createPresenter(): ViperPresenter<ApprovalDetailContract.View> = ApprovalDetailPresenter(intent)

    override fun dismissDialogs() {
        // Clearing after dismissing means a second call does nothing and dismissed dialogs are no
        // longer referenced.
        dialogs.forEach(DialogInterface::dismiss)
        dialogs.clear()
    }

    override fun displayCampaign(images: List<Media>, details: CampaignDetails, period: Period?) {
        // Null when there is no current user or the user has no shop.
        title = Auth.currentUser()?.shop?.name

        // The buttons are turned off and their callbacks do nothing, so this pager only displays
        // images.
        findViewById<ViewPager>(R.id.campaign_thumbnail).adapter = ImagePagerAdapter(this, images, object : ImageButtonListener {
            override fun shouldShowButtons() = false
            override fun onEditButtonClicked(media: Media) {}
            override fun onDeleteButtonClicked(media: Media) {}
        })
        findViewById<TextView>(R.id.campaign_title).text = details.title
        findViewById<TextView>(R.id.campaign_description).text = details.description

        // Without a period the expiry line is hidden. Otherwise it shows text built from the stop
        // date.
        if (period == null) {
            findViewById<TextView>(R.id.campaign_expires).gone()
        } else {
            findViewById<TextView>(R.id.campaign_expires).text = Dateformatter.expiresString(period.stopDate)
        }

        // Each key pairs a label view with its value view, and each value is the price string. For
        // example, a null discount hides both discount views, while a set price fills its value
        // view.
        val maybePrices = mapOf(
                findViewById<TextView>(R.id.label_before) to findViewById<TextView>(R.id.before) to details.priceBefore,
                findViewById<TextView>(R.id.label_price) to findViewById<TextView>(R.id.price) to details.price,
                findViewById<TextView>(R.id.label_discount) to findViewById<TextView>(R.id.discount) to details.discount)

        maybePrices.forEach { (views, value) ->
            if (value != null && value.isNotEmpty()) {
                views.second.text = value
            }else{
                views.first.gone()
                views.second.gone()
            }
        }

        // The redeem button is only ever made visible here, so a non-redeemable campaign keeps the
        // layout's default visibility.
        if(details.redeemable)
            findViewById<Button>(R.id.button_redeem).visible()
    }

    override fun displayError(error: Throwable) {
        // The snackbar anchors to the first child of the content frame; if there is none, no error
        // is shown.
        val view = findViewById<View>(android.R.id.content) as? ViewGroup
        view?.getChildAt(0)?.apply {
            val snackbar = Snackbar.make(
                this,
                error.toUiFriendlyError(this@ApprovalDetailActivity).localizedMessage,
                Snackbar.LENGTH_SHORT)
            snackbar.show()
        }
    }

    override fun showApproving(campaign: Campaign) {
        // Added to the list so that a later dismissDialogs closes it.
        dialogs.add(indeterminateProgressDialog(R.string.approving))
    }

    override fun showDeleting(campaign: Campaign) {
        dialogs.add(indeterminateProgressDialog(R.string.deleting))
    }

    override fun showLoading() {
        dialogs.add(indeterminateProgressDialog(R.string.loading))
    }

}
