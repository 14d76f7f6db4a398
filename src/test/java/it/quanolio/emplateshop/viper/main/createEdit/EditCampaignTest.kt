/*
 * Robolectric tests of the wizard in edit mode. Each test reads a campaign from the stub server
 * and puts it in the intent under the CAMPAIGN key. It may add a PREVIEW or STOCK_STATUS flag that
 * opens a later step, and it waits for the campaign's images before acting. The tests cover the
 * unsaved-changes prompt on Back, the values and analytics events written on save, and categories
 * that arrive after the images, held back by an OkHttp interceptor waiting on a latch. They also
 * cover cropping the first of two images and the category list's height after collapsing. settle
 * and cropAndReturn come from CreateCampaignTest in the same package.
 */
package it.quanolio.emplateshop.viper.main.createEdit

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.createEdit.steps.preview.PreviewActivity
import it.quanolio.emplateshop.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Rule
import org.koin.core.context.GlobalContext
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.api.models.event.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import androidx.viewpager.widget.ViewPager
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.viper.widgets.BottomSheetFragment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as the other wizard tests: one sandbox, one load of the app's native library
class EditCampaignTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Reads the server's current copy, and first throws if no campaign has this id.
     */
    private fun campaign(id: Int): Campaign = Api.getQuanolioShopApi().getCampaigns().blockingGet().first { it.id == id }

    /** Opens the wizard as the overview's edit / preview / stock buttons do, and waits for the campaign's images. */
    private fun open(campaign: Campaign, extra: IntentKeys? = null): CreateEditCampaignActivity {
        // The campaign is passed whole as an extra under the CAMPAIGN key name.
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateEditCampaignActivity::class.java).putExtra(IntentKeys.CAMPAIGN.name, campaign)
        // A given flag key is set to true, and with no flag the wizard opens on step 1.
        extra?.let { intent.putExtra(it.name, true) }
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java, intent).setup().get()
        // This wait is never met for a campaign without images, which is why the no-image preview
        // test builds its own intent.
        waitFor { wizard.getImages().isNotEmpty() }
        return wizard
    }

    /**
     * The stepper's "n / 4" text.
     */
    private fun progress(wizard: CreateEditCampaignActivity) = wizard.findViewById<TextView>(R.id.stub_stepper_progress).text.toString()

    @Test
    fun editsACampaignAndAsksBeforeDiscardingChanges() {
        signIn()
        val wizard = open(campaign(10))
        val next = wizard.findViewById<View>(R.id.stub_stepper_next)
        // One Next moves to step 2, where the saved title and the reservable switch are shown.
        next.performClick()
        val title = wizard.findViewById<TextInputLayout>(R.id.campaign_title_layout).editText!!
        assertEquals("Croissant morning deal", title.text.toString())
        assertTrue(wizard.findViewById<Switch>(R.id.reservable_switch).isChecked)
        // Changing the title makes the wizard dirty.
        title.setText("Croissant and coffee")

        // Back with a change asks; "continue editing" stays
        wizard.onBackPressed()
        // The latest alert must be the unsaved-changes prompt, checked by its title.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(wizard.getString(R.string.dirty_campaign_title), shadowOf(dialog).title)
        // The negative button keeps editing, so the wizard stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(wizard.isFinishing)

        next.performClick()   // the enabled "Size" parameter needs no confirmation
        // The second Next reaches step 4.
        next.performClick()
        assertEquals("4 / 4", progress(wizard))
        wizard.findViewById<View>(R.id.stub_stepper_complete).performClick()
        waitFor { wizard.isFinishing }
        // EventLogManager is taken from Koin's global container.
        val logs = GlobalContext.get().get<EventLogManager>()
        // Saving an edit is expected to log both the edited and the created event, and the logs
        // are polled since they may arrive after the wizard finishes.
        waitFor { logs.getLogs().map { it.action }.containsAll(listOf(EventType.ES_EDITED_CAMPAIGN, EventType.ES_CREATED_CAMPAIGN)) }
        val saved = campaign(10)
        // Re-read from the server, the new title is stored while the parameter options, the
        // collectible flag and the thumbnail are kept.
        assertEquals("Croissant and coffee", saved.name)
        assertEquals(mapOf("Size" to listOf("Small", "Large")), saved.parameters)
        assertTrue(saved.collectible)
        assertEquals(3, saved.thumbnail!!.id)

        // with no change, Back closes at once
        val again = open(saved)
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun previewAndStockStatusOpenTheirSteps() {
        signIn()
        // PREVIEW opens the wizard directly on step 4.
        val preview = open(campaign(10), IntentKeys.PREVIEW)
        waitFor { progress(preview) == "4 / 4" }
        assertEquals("Croissant morning deal", preview.findViewById<TextView>(R.id.name).text.toString())
        // Read more starts PreviewActivity, whose intent is taken from the shadow and used to
        // build it.
        preview.findViewById<View>(R.id.preview_read_more).performClick()
        val full = Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(preview).nextStartedActivity).setup().get()
        assertEquals("Croissant morning deal", full.findViewById<TextView>(R.id.campaign_title).text.toString())
        // The full preview shows the redeem button for this campaign.
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.button_redeem).visibility)

        // STOCK_STATUS opens step 2 with its expandable section already expanded.
        val stock = open(campaign(10), IntentKeys.STOCK_STATUS)
        waitFor { progress(stock) == "2 / 4" }
        assertTrue(stock.findViewById<ExpandableLayout>(R.id.expandable_layout).isExpanded)
    }

    @Test
    fun categoriesLoadedAfterTheImagesKeepTheCampaignsOwn() {
        signIn()
        // the category cache is empty, and the server's categories come only once the images are in
        val imagesIn = CountDownLatch(1)
        // The client is rebuilt and then extended with one interceptor, and the result replaces
        // Api.client.
        Api.rebuildHttpClient()
        Api.client = Api.client!!.newBuilder().addInterceptor {
            // Only requests whose path ends in postcategories wait, and for at most 10 seconds, so
            // a broken test stalls instead of hanging forever.
            if (it.request().url.encodedPath.endsWith("postcategories")) imagesIn.await(10, TimeUnit.SECONDS)
            it.proceed(it.request())
        }.build()
        val wizard = open(campaign(10))
        // open has already waited for the images, so releasing the latch here makes the categories
        // arrive after them.
        imagesIn.countDown()
        waitFor { CampaignCategories.categories.isNotEmpty() }
        // The campaign's own category id set survives the late category load.
        assertEquals(setOf(3), wizard.getSelectedCategories())
    }

    @Test
    fun croppingTheFirstOfTwoImagesKeepsItShown() {
        signIn()
        // This campaign has two images.
        val wizard = open(campaign(12))
        val pager = wizard.findViewById<ViewPager>(R.id.campaign_images)
        // Waits until the current page's buttons are shown.
        settle { pager.findViewById<View>(R.id.button_wrapper)?.visibility == View.VISIBLE }
        // The edit button opens a bottom sheet of image options.
        pager.findViewById<View>(R.id.button_edit).performClick()
        settle { wizard.supportFragmentManager.fragments.any { it is BottomSheetFragment && it.view != null } }
        wizard.supportFragmentManager.fragments.first { it is BottomSheetFragment }.requireView().findViewById<View>(R.id.optionCropButton).performClick()
        // peek leaves the uCrop request queued for cropAndReturn to consume.
        settle { shadowOf(wizard).peekNextStartedActivityForResult() != null }
        cropAndReturn(wizard)
        // The first image is replaced by the cropped one, so its id changes from 5.
        waitFor { wizard.getImages()[0].id != 5 }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)  // the pager turns to the new image after 500 ms
        // The second image stays in place and the pager stays on the first page.
        assertEquals(3, wizard.getImages()[1].id)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun previewOfACampaignWithoutImages() {
        signIn()
        // The regex empties an images array holding at most one id: "images":[7] becomes
        // "images":[], while "images":[3,5] would be left as it is, because \d* matches no comma.
        // The copy returned by campaign() is changed in place.
        val bare = campaign(10).apply { postfields[0].content = postfields[0].content.replace(Regex("\"images\":\\[\\d*]"), "\"images\":[]") }
        // Built directly because open() would wait for images that never come.
        val preview = Robolectric.buildActivity(CreateEditCampaignActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                CreateEditCampaignActivity::class.java).putExtra(IntentKeys.CAMPAIGN.name, bare).putExtra(IntentKeys.PREVIEW.name, true)).setup().get()
        // The preview still reaches step 4 and shows the title.
        waitFor { progress(preview) == "4 / 4" }
        assertEquals("Croissant morning deal", preview.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun categoryListCollapsedAgainIsAsTallAsItsGroupRow() {
        signIn()
        val wizard = open(campaign(10))
        // Step 2 holds the category list.
        wizard.findViewById<View>(R.id.stub_stepper_next).performClick()
        val list = wizard.findViewById<ExpandableListView>(R.id.categoriesExpandableListView)
        // Two clicks on the first group row expand it and collapse it again, and each click is
        // followed by settling until layout has run.
        repeat(2) { list.performItemClick(list.getChildAt(0), 0, 0); settle { !list.isLayoutRequested } }
        // After collapsing, the list's layout height must come back to the height of its group
        // row.
        assertEquals(list.getChildAt(0).height, list.layoutParams.height)
    }
}
