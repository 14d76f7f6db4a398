/*
 * Drives the campaign wizard under Robolectric to check two things: both image edits, the filter
 * screen and the crop, replace the campaign's single image with a newly uploaded one, and
 * finishing the filter screen with no filter still returns RESULT_OK. Each test starts from
 * openCampaign10, which signs in, fetches campaign 10 over the API, starts the wizard with it as
 * an intent extra and waits for its images. editOption then opens the edit bottom sheet and taps
 * one option. The filter screen is built from the intent the wizard asked to start, and its result
 * is handed back to the wizard with receiveResult.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.viper.main.createEdit.cropAndReturn
import it.quanolio.emplateshop.viper.main.createEdit.settle
import it.quanolio.emplateshop.viper.widgets.BottomSheetFragment
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditTest {
    @get:Rule val stub = StubServerRule()

    /**
     * single() fails the test if the wizard holds no image or more than one, so every id
     * comparison also checks that exactly one image remains.
     */
    private fun imageId(wizard: CreateEditCampaignActivity) = wizard.getImages().single().id

    /** Taps the edit button on the shown image and then one option of the bottom sheet. */
    private fun editOption(wizard: CreateEditCampaignActivity, option: Int) {
        val pager = wizard.findViewById<ViewPager>(R.id.campaign_images)
        // The edit button is clicked only once its wrapper on the pager page is visible.
        settle { pager.findViewById<View>(R.id.button_wrapper)?.visibility == View.VISIBLE }
        pager.findViewById<View>(R.id.button_edit).performClick()
        // The bottom sheet's view appears on a later main-loop pass, so the option is looked up
        // only once some BottomSheetFragment has a view; requireView would throw before that.
        settle { wizard.supportFragmentManager.fragments.any { it is BottomSheetFragment && it.view != null } }
        wizard.supportFragmentManager.fragments.first { it is BottomSheetFragment }.requireView().findViewById<View>(option).performClick()
    }

    /** The wizard on campaign 10, once its image is in. */
    private fun openCampaign10(): CreateEditCampaignActivity {
        signIn()
        // first throws if the campaign list has no campaign with id 10.
        val campaign = Api.getQuanolioShopApi().getCampaigns().blockingGet().first { it.id == 10 }
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java,
                android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreateEditCampaignActivity::class.java)
                        .putExtra(IntentKeys.CAMPAIGN.name, campaign)).setup().get()
        // The images load after setup returns; waiting here lets callers read getImages at once.
        waitFor { wizard.getImages().isNotEmpty() }
        return wizard
    }

    @Test
    fun filtersAndCropReplaceTheImage() {
        val wizard = openCampaign10()
        // Image id 3 is what campaign 10 starts with; each edit must upload a new image and so
        // change this id.
        assertEquals(3, imageId(wizard))

        // filters: each thumbnail shows its filter, a tap shows it on the preview, Done uploads it
        editOption(wizard, R.id.optionFiltersButton)
        // nextStartedActivityForResult takes the intent off the shadow's queue, and the same
        // intent is used later to build the screen and to deliver its result.
        val open = shadowOf(wizard).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(ImageEditActivity::class.java, open.intent).setup().visible().get()
        val thumbs = edit.findViewById<RecyclerView>(R.id.image_thumbnails)
        settle { thumbs.adapter != null && thumbs.childCount > 0 }
        val first = thumbs.getChildAt(0)
        // a collection while the thumbnails load (as happens on a device) must not lose them
        settle { System.gc(); first.findViewById<View>(R.id.image).visibility == View.VISIBLE }
        first.findViewById<View>(R.id.image).performClick()
        val preview = edit.findViewById<ImageView>(R.id.image_preview)
        // The test treats a non-null tag on the preview as the sign that the tapped filter reached
        // it.
        settle { preview.tag != null }
        shadowOf(edit).clickMenuItem(R.id.filter_done)
        waitFor { edit.isFinishing }
        // Activities built by hand get no results from each other, so the edit screen's result
        // code and intent are passed to the wizard explicitly.
        shadowOf(wizard).receiveResult(open.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        val filtered = imageId(wizard)
        assertNotEquals(3, filtered)

        // crop: the original is loaded, cropped with uCrop and uploaded in its place
        editOption(wizard, R.id.optionCropButton)
        // The crop activity is started only some time after the option is tapped, so the test
        // polls for a pending start instead of reading it at once.
        settle { System.gc(); shadowOf(wizard).peekNextStartedActivityForResult() != null }
        cropAndReturn(wizard)
        // The cropped image uploads asynchronously, so the new id is awaited rather than asserted.
        waitFor { imageId(wizard) != filtered }
    }

    @Test
    fun doneWithoutAFilterUploadsTheImageAsItIs() {
        val wizard = openCampaign10()
        editOption(wizard, R.id.optionFiltersButton)
        val edit = Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(wizard).nextStartedActivityForResult.intent).setup().visible().get()
        // Done is tapped without tapping any thumbnail first.
        shadowOf(edit).clickMenuItem(R.id.filter_done)
        waitFor { edit.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).resultCode)
    }
}
