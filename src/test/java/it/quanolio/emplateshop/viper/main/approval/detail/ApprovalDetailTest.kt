/*
 * Tests ApprovalDetailActivity opened as the approval list opens it, with the shop's one
 * unapproved campaign as a Parcelable extra. It checks the rendering of images and prices, the
 * approve, delete and edit actions, and what shows when the image or the approve request fails.
 * setUp signs in before each test. openDetail waits until the title is filled, so the checks after
 * it see the loaded screen. Action results are checked on the server through the shop API, not
 * only on screen.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.waitFor
import org.jetbrains.anko.intentFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApprovalDetailTest {
    @get:Rule val stub = StubServerRule()

    @Before
    fun setUp() {
        signIn() // shop 101 "Forno Nord": campaign 13 awaits approval
    }

    /**
     * Reads the shop's campaigns back from the server after an action.
     */
    private fun shopCampaigns(): List<Campaign> = Api.getQuanolioShopApi().getCampaigns().blockingGet()

    // the intent ApprovalListRouting.previewCampaign builds for a row of the list
    private fun openDetail(change: (Campaign) -> Unit = {}): ApprovalDetailActivity {
        // single() requires exactly one unapproved campaign. change edits that object before it
        // goes into the intent, so a test can alter what the screen loads.
        val campaign = Api.getQuanolioShopApi().getUnapprovedCampaigns().blockingGet().single().also(change)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.intentFor<ApprovalDetailActivity>(IntentKeys.CAMPAIGN.name to campaign)
        val activity = Robolectric.buildActivity(ApprovalDetailActivity::class.java, intent).setup().get()
        // A non-empty title marks the campaign as bound.
        waitFor { activity.findViewById<TextView>(R.id.campaign_title).text.isNotEmpty() }
        return activity
    }

    private fun ApprovalDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    // the image pages have their own button_edit / button_delete: look in the row of approve
    private fun ApprovalDetailActivity.click(id: Int) =
        (findViewById<View>(R.id.button_approve).parent as View).findViewById<View>(id).performClick()

    @Test
    fun detailShowsImagesDetailsAndPricesAndApproveCloses() {
        val activity = openDetail()
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the loading dialog
        assertEquals("Forno Nord", activity.title)
        // The one image loads, so the pager holds one page.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.campaign_thumbnail).adapter!!.count)
        assertEquals("Bread basket promo", activity.text(R.id.campaign_title))
        assertEquals("A basket of five breads.", activity.text(R.id.campaign_description))
        assertTrue(activity.text(R.id.campaign_expires).isNotEmpty())
        assertEquals("9.00", activity.text(R.id.price))
        assertEquals("10.60", activity.text(R.id.before))
        // 9.00 against 10.60 before is a cut of 1.60, and 1.60 / 10.60 ≈ 0.151 is shown as 15%.
        assertEquals("15%", activity.text(R.id.discount))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_redeem).visibility)

        activity.click(R.id.button_approve)
        waitFor { activity.isFinishing }
        // The server now reports campaign 13 as approved.
        assertTrue(shopCampaigns().single { it.id == 13 }.approved)
    }

    @Test
    fun deleteAsksThenDeletesAndCloses() {
        val activity = openDetail()
        activity.click(R.id.button_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button of the confirmation dialog deletes, and campaign 13 is then absent
        // from the shop's list.
        waitFor { activity.isFinishing }
        assertFalse(shopCampaigns().any { it.id == 13 })
    }

    @Test
    fun editOpensTheWizardWithTheCampaignAndCloses() {
        val activity = openDetail()
        activity.click(R.id.button_edit)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CreateEditCampaignActivity::class.java.name, next.component!!.className)
        // The wizard gets the same campaign, and the detail screen finishes as the wizard opens.
        assertEquals(13, next.getParcelableExtra<Campaign>(IntentKeys.CAMPAIGN.name)!!.id)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failuresShowTheCampaignWithoutImagesOrTheErrorAndStay() {
        // Replaces the media reference [4] in the first postfield with [999] before the screen
        // loads it.
        val activity = openDetail { it.postfields[0].content = it.postfields[0].content.replace("[4]", "[999]") }
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // loading, closed though media/999 failed
        // The image fails, so the pager has no pages, yet the rest of the campaign still shows.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.campaign_thumbnail).adapter!!.count)
        assertEquals("9.00", activity.text(R.id.price))

        Api.getQuanolioShopApi().deleteCampaign(13).blockingGet() // gone meanwhile: PUT answers 404
        activity.click(R.id.button_approve)
        // The progress dialog opened by the approve click is kept now, so the test can check later
        // that it closed on failure.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        // A failed approve shows the generic unknown-error snackbar, and the activity stays open.
        assertEquals(activity.getString(R.string.error_unknown),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertFalse(progress.isShowing)
        assertFalse(activity.isFinishing)
    }
}
