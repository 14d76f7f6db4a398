/*
 * Robolectric tests of the campaign wizard in create mode. Each signs into a stub server shop and
 * waits for the category cache to fill before driving the four steps with the Next button and
 * reading the "n / 4" progress text. Images enter through the top-level helpers: pickAndCrop
 * answers the gallery pick with a freshly written PNG, and cropAndReturn runs the real uCrop
 * activity on the wizard's crop request and feeds its result back. EditCampaignTest reuses settle
 * and cropAndReturn. Finished campaigns are checked by reading the server's campaign list back
 * through the API. Native graphics mode makes bitmap encoding and decoding run real code, and
 * FileProvider's static folder cache is cleared after each test.
 */
package it.quanolio.emplateshop.viper.main.createEdit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.Manifest
import android.os.Environment
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.Switch
import android.view.ViewGroup
import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.StubServerRule
import org.junit.Rule
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertFalse
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.MultiSelectDialogLayout
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.TwoTabbedDialog
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import com.yalantis.ucrop.UCropActivity
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.data.local.campaign.LastSavedParameters
import androidx.core.content.FileProvider
import org.junit.After

/** waitFor that also lets the main looper's clock run on, so posted delays and frames come due. */
fun settle(done: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); done() }

/** Hands a small PNG back as the gallery's pick, runs the real uCrop screen on it and returns its result. */
fun pickAndCrop(wizard: CreateEditCampaignActivity, color: Int = Color.RED) {
    // nanoTime in the name keeps several picks within one test from writing to the same file.
    val png = File(RuntimeEnvironment.getApplication().cacheDir, "pick-${System.nanoTime()}.png")
    // An 80 by 60 bitmap filled with one colour is written as PNG. PNG is lossless, so the quality
    // value of 100 has no effect.
    png.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Consumes the request the wizard started, so the caller must already have clicked the gallery
    // button. The assertion checks that the request was a pick.
    val pick = shadowOf(wizard).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, pick.intent.action)
    shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    // The wizard answers the pick by starting uCrop, which cropAndReturn then completes.
    cropAndReturn(wizard)
}

/**
 * Precondition: the wizard's next activity started for a result is the uCrop request, which is
 * consumed here.
 */
fun cropAndReturn(wizard: Activity) {
    val crop = shadowOf(wizard).nextStartedActivityForResult
    assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
    // setup() takes uCrop through resume so its menu exists and the image can load before the crop
    // item is clicked.
    val ucrop = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
    shadowOf(ucrop).clickMenuItem(R.id.menu_crop)
    // The crop finishes after the click rather than during it, so the wait polls until uCrop is
    // finishing.
    waitFor { ucrop.isFinishing }
    // uCrop's result code and intent, as recorded by its shadow, are handed back to the wizard
    // against the original crop request.
    shadowOf(wizard).receiveResult(crop.intent, shadowOf(ucrop).resultCode, shadowOf(ucrop).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateCampaignTest {
    /**
     * A stub server for each test, from which the created campaigns are read back.
     */
    @get:Rule val stub = StubServerRule()

    @Test
    fun createsACampaignThroughTheFourSteps() {
        signIn(shopIndex = 1)  // 102: no click & collect
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The floating button starts the wizard, and its intent, taken from MainActivity's shadow,
        // is used to build the activity, so any extras it carries are kept.
        main.findViewById<View>(R.id.fab_create_campaign).performClick()
        val open = shadowOf(main).nextStartedActivity
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java, open).setup().get()
        // the categories are loaded from the server and cached
        waitFor { CampaignCategories.categories.isNotEmpty() }
        val next = wizard.findViewById<Button>(R.id.stub_stepper_next)
        val progress = wizard.findViewById<TextView>(R.id.stub_stepper_progress)
        // step 1: Next is refused without an image
        next.performClick()
        assertEquals("1 / 4", progress.text.toString())

        // The phone button starts the gallery pick that pickAndCrop answers.
        wizard.findViewById<View>(R.id.button_phone).performClick()
        pickAndCrop(wizard)
        val pager = wizard.findViewById<ViewPager>(R.id.campaign_images)
        // The pager shows once the cropped image has been added, and exactly one page is expected.
        waitFor { pager.visibility == View.VISIBLE && pager.adapter?.count == 1 }
        next.performClick()
        // With an image present, Next advances.
        assertEquals("2 / 4", progress.text.toString())

        // step 2: the title is required and at most 60 characters
        val title = wizard.findViewById<TextInputLayout>(R.id.campaign_title_layout)
        title.editText!!.setText("x".repeat(61))
        // The error appears while typing, before Next is pressed: 61 characters is one over the
        // limit.
        assertEquals(wizard.getString(R.string.max_length, 60), title.error)
        title.editText!!.setText("")
        // Clearing the field swaps in the required-title error.
        assertEquals(wizard.getString(R.string.title_required), title.error)
        next.performClick()
        // Next does not advance while the title is invalid.
        assertEquals("2 / 4", progress.text.toString())
        title.editText!!.setText("Winter jackets")
        wizard.findViewById<TextInputLayout>(R.id.campaign_price_layout).editText!!.setText("49.00")
        // Turning the coupon switch on is what later shows as "redeemable":true in the saved
        // content.
        wizard.findViewById<View>(R.id.coupon_switch).performClick()
        next.performClick()
        assertEquals("3 / 4", progress.text.toString())
        // Step 3 needs no input here.
        next.performClick()
        assertEquals("4 / 4", progress.text.toString())
        // The step 4 preview shows the title only once it has rendered, so the title is polled.
        waitFor { wizard.findViewById<TextView>(R.id.name)?.text?.toString() == "Winter jackets" }

        wizard.findViewById<View>(R.id.stub_stepper_complete).performClick()
        // Completing saves and closes the wizard, and the server is read only after the wizard
        // finishes.
        waitFor { wizard.isFinishing }
        // single fails if the name matches no campaign or more than one.
        val created = Api.getQuanolioShopApi().getCampaigns().blockingGet().single { it.name == "Winter jackets" }
        assertEquals(1, created.postperiods.size)
        // postfields[0].content is JSON text, and the price is stored as the string "49.00", not
        // as a number.
        assertTrue(created.postfields[0].content.contains("\"price\":\"49.00\""))
        assertTrue(created.postfields[0].content.contains("\"redeemable\":true"))
        // The uploaded image has become the campaign's thumbnail.
        assertTrue(created.thumbnail != null)
    }

    @Test
    fun clickAndCollectCampaignAsksForAParameter() {
        signIn()  // 101: click & collect on
        // Built without an intent, so the wizard starts in create mode.
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java).setup().get()
        waitFor { CampaignCategories.categories.isNotEmpty() }
        val next = wizard.findViewById<Button>(R.id.stub_stepper_next)
        wizard.findViewById<View>(R.id.button_phone).performClick()
        pickAndCrop(wizard)
        // Waits on the wizard's image list instead of on the pager.
        waitFor { wizard.getImages().isNotEmpty() }
        next.performClick()

        // the click & collect reminder turns the switch on and opens the parameter section
        waitFor { wizard.findViewById<ViewGroup>(R.id.details_fragment_toast_wrapper).childCount > 0 }
        val toast = wizard.findViewById<ViewGroup>(R.id.details_fragment_toast_wrapper)
        // The reminder's action is found by its text inside the toast wrapper and clicked.
        findByText(toast, wizard.getString(R.string.feature_cnc_enable_arrow))!!.performClick()
        assertTrue(wizard.findViewById<Switch>(R.id.reservable_switch).isChecked)
        // A title is set so that step 2 can pass once a parameter exists.
        wizard.findViewById<TextInputLayout>(R.id.campaign_title_layout).editText!!.setText("Focaccia")

        // Next with no enabled parameter asks; "add" opens the parameter dialog
        next.performClick()
        // The alert raised by Next is answered with its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits for the parameter sheet and lets it select its first tab.
        var dialog = waitForDialog(wizard)
        // The sheet must hold exactly one MultiSelectDialogLayout child fragment, and single
        // throws otherwise.
        var multi = dialog.childFragmentManager.fragments.filterIsInstance<MultiSelectDialogLayout>().single()
        // Save is the sheet's right-hand button.
        val save = dialog.requireView().findViewById<View>(R.id.right_des_write_msg_dialog_button)
        multi.getParameterNameInputValue().setText("Size")
        assertFalse(save.isEnabled)   // no option yet
        val options = multi.requireView().findViewById<RecyclerView>(R.id.options_rv)
        // settle moves the looper's clock forward so the option rows get laid out.
        settle { options.childCount > 0 }
        findByText(options, "Small")!!.performClick()
        // Choosing one option enables Save.
        assertTrue(save.isEnabled)
        save.performClick()
        val rows = wizard.findViewById<RecyclerView>(R.id.click_and_collect_parameters_rv)
        // One row appears in the wizard's parameter list, labelled with the entered name.
        settle { rows.childCount == 1 }
        assertEquals("Size", rows.getChildAt(0).findViewById<TextView>(R.id.parameter_label).text.toString())

        // a second parameter may not take a name in use
        wizard.findViewById<View>(R.id.add_parameter_button).performClick()
        // The earlier sheet is passed so the wait ignores it, even if it is still attached to the
        // fragment manager.
        dialog = waitForDialog(wizard, dialog)
        multi = dialog.childFragmentManager.fragments.filterIsInstance<MultiSelectDialogLayout>().single()
        multi.getParameterNameInputValue().setText("Size")
        // The name clash is flagged as soon as the name is entered.
        assertEquals(wizard.getString(R.string.already_in_use), multi.requireView().findViewById<TextInputLayout>(R.id.text_input_parameter_layout).error)
        val again = multi.requireView().findViewById<RecyclerView>(R.id.options_rv)
        settle { again.childCount > 0 }
        findByText(again, "Large")!!.performClick()
        // Even with an option picked, Save stays disabled while the name is taken.
        assertFalse(dialog.requireView().findViewById<View>(R.id.right_des_write_msg_dialog_button).isEnabled)
        // The left-hand button closes the sheet without adding the second parameter.
        dialog.requireView().findViewById<View>(R.id.left_des_write_msg_dialog_button).performClick()

        next.performClick()
        // The two Next clicks reach step 4 before the campaign is completed.
        next.performClick()
        wizard.findViewById<View>(R.id.stub_stepper_complete).performClick()
        waitFor { wizard.isFinishing }
        val created = Api.getQuanolioShopApi().getCampaigns().blockingGet().single { it.name == "Focaccia" }
        // The reservable switch turned on earlier is saved as collectible.
        assertTrue(created.collectible)
        // Only the first parameter, with its single option, reaches the server.
        assertEquals(mapOf("Size" to listOf("Small")), created.parameters)
    }

    @Test
    fun takesAPhotoAfterAskingForTheCameraAndDeletesIt() {
        signIn(shopIndex = 1)
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java).setup().get()
        waitFor { CampaignCategories.categories.isNotEmpty() }
        // without the permission it is asked for; a refusal shows the settings toast
        wizard.findViewById<View>(R.id.button_camera).performClick()
        // lastRequestedPermission holds the permissions and the request code the wizard asked
        // with.
        val asked = shadowOf(wizard).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        // The denial is fed straight into the wizard's callback under the recorded request code.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The refusal puts the permission message inside toastWrapper at once.
        assertTrue(findByText(wizard.findViewById(R.id.toastWrapper), wizard.getString(R.string.permission_message)) != null)

        // The permission is granted at the application level, so the second click goes straight to
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        wizard.findViewById<View>(R.id.button_camera).performClick()
        val capture = shadowOf(wizard).nextStartedActivityForResult
        // The request must be an image capture that names an output location.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // the camera writes the photo where it was told
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written to the external Pictures folder under the last path segment of the
        // output Uri, the file name the wizard handed out.
        val photo = File(wizard.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        photo.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // No data comes back, so the wizard must locate the photo from the output location it
        // asked for.
        shadowOf(wizard).receiveResult(capture.intent, Activity.RESULT_OK, null)
        cropAndReturn(wizard)
        val pager = wizard.findViewById<ViewPager>(R.id.campaign_images)
        // settle lets the pager's page be laid out until its buttons show.
        settle { pager.findViewById<View>(R.id.button_wrapper)?.visibility == View.VISIBLE }
        assertEquals(1, wizard.getImages().size)

        pager.findViewById<View>(R.id.button_delete).performClick()
        // The page's delete button removes the only image at once.
        assertTrue(wizard.getImages().isEmpty())
        wizard.findViewById<View>(R.id.stub_stepper_next).performClick()
        // With no image left, Next is refused again and the wizard stays at step 1.
        assertEquals("1 / 4", wizard.findViewById<TextView>(R.id.stub_stepper_progress).text.toString())
    }

    /**
     * Polls for a TwoTabbedDialog that is not old and has a view, so a sheet still attached from
     * the previous opening is not taken for the new one.
     */
    private fun waitForDialog(wizard: CreateEditCampaignActivity, old: TwoTabbedDialog? = null): TwoTabbedDialog {
        settle { wizard.supportFragmentManager.fragments.any { it is TwoTabbedDialog && it !== old && it.view != null } }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)  // the sheet selects its first tab once shown
        // The identity check with !== picks the new instance even if the old one is still listed,
        // and the first match found is returned.
        return wizard.supportFragmentManager.fragments.first { it is TwoTabbedDialog && it !== old } as TwoTabbedDialog
    }

    /**
     * Depth-first search from root that returns the first TextView whose whole text equals text,
     * or null when none does.
     */
    private fun findByText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        // The return inside let leaves findByText itself, ending the search at the first match.
        if (root is ViewGroup) for (i in 0 until root.childCount) findByText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun savedParametersAreListedOnceAfterTheServersCategories() {
        signIn()
        // A parameter is saved locally before the wizard opens.
        LastSavedParameters.saveParameters(listOf(Parameter("Size", false, listOf("Small"))))
        val wizard = Robolectric.buildActivity(CreateEditCampaignActivity::class.java).setup().get()
        waitFor { CampaignCategories.categories.isNotEmpty() }
        // The whole list must equal ["Size"], so a duplicate of the saved parameter or any extra
        // parameter fails.
        assertEquals(listOf("Size"), wizard.getParameters().map { it.parameterTitle })
    }

    /** FileProvider keeps the folders it first resolved for the whole JVM, while each test has folders of its own. */
    @After fun forgetFileProviderFolders() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun aPhotoTakenWhileTheWizardIsRebuiltIsCropped() {
        signIn(shopIndex = 1)
        // Granted up front so the camera click starts the capture without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(CreateEditCampaignActivity::class.java).setup()
        waitFor { CampaignCategories.categories.isNotEmpty() }
        // The capture request is taken before the rebuild so its intent can be answered
        // afterwards.
        controller.get().findViewById<View>(R.id.button_camera).performClick()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        // while the camera is open the wizard is rebuilt from its saved state
        val wizard = controller.recreate().get()
        // The result carries no data and goes to the new instance, yet it must still lead to
        // uCrop.
        shadowOf(wizard).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(UCropActivity::class.java.name, shadowOf(wizard).nextStartedActivityForResult.intent.component!!.className)
    }
}
