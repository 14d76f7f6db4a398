/*
 * Starts the screens reached from the campaign overview, using relatedContext as the starting
 * Activity. Edit, preview and stock status all open the same create/edit activity with the
 * campaign attached, and differ only in the boolean flag they add; all three also play a slide-up
 * transition. Approval, setup guide and shop selector start plainly. Going to login also finishes
 * the current activity. relatedContext may be null, and the ?. calls then skip the start.
 */
package it.quanolio.emplateshop.viper.main.overview

import android.app.Activity
import android.content.Intent

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.approval.list.ApprovalListActivity
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.viper.main.reservation.reservation_setup.ReservationSetupGuide
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity

import org.jetbrains.anko.intentFor

class CampaignsRouting : BaseRxRouting<Activity>(), CampaignsContract.Routing {
    override fun goToCampaignApproval() {
        // intentFor builds an explicit Intent for the named activity; the inner let gives null
        // when relatedContext is null, but the outer ?. has already skipped the call in that case.
        relatedContext?.startActivity(relatedContext?.let {
            it.intentFor<ApprovalListActivity>()
        })
    }

    override fun editCampaign(campaign: Campaign) {
        val intent = Intent(relatedContext, CreateEditCampaignActivity::class.java).apply {
            // The extra key is the enum constant's name, so the receiving activity must read it
            // with the same IntentKeys name.
            putExtra(IntentKeys.CAMPAIGN.name, campaign)
        }
        // Editing adds no mode flag, and that absence is what separates it from preview and stock
        // status.
        startWithAnimation(intent)
    }

    override fun previewCampaign(campaign: Campaign) {
        val intent = Intent(relatedContext, CreateEditCampaignActivity::class.java).apply {
            putExtra(IntentKeys.CAMPAIGN.name, campaign)
            // The PREVIEW flag asks the create/edit screen to show the campaign in preview mode.
            putExtra(IntentKeys.PREVIEW.name, true)
        }
        startWithAnimation(intent)
    }

    override fun showStockStatus(campaign: Campaign) {
        val intent = Intent(relatedContext, CreateEditCampaignActivity::class.java).apply {
            putExtra(IntentKeys.CAMPAIGN.name, campaign)
            // The STOCK_STATUS flag asks the same create/edit screen to show stock status.
            putExtra(IntentKeys.STOCK_STATUS.name, true)
        }
        startWithAnimation(intent)
    }

    override fun goToReservationSetupGuide() {
        relatedContext?.startActivity(relatedContext?.let {
            it.intentFor<ReservationSetupGuide>()
        })
    }

    override fun goToShopSelector() {
        val intent = Intent(relatedContext, ShopSelectorActivity::class.java)
        relatedContext?.startActivity(intent)
    }

    override fun goToLoginWithError(error: Throwable) {
        relatedContext?.startActivity(
            relatedContext?.let {
                // The login screen gets only a true AUTH_ERROR flag, and the error itself is not
                // put in the intent.
                it.intentFor<LoginActivity>(IntentKeys.AUTH_ERROR.name to true)
            }
        )
        // Finishing after the start removes the overview from the back stack, so Back from login
        // does not return to it.
        relatedContext?.finish()
    }

    private fun startWithAnimation(intent: Intent) {
        relatedContext?.startActivity(intent)
        // overridePendingTransition applies to the start that just ran, so it must come after
        // startActivity.
        relatedContext?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }
}
