/*
 * Runs a multi-step flow for creating or editing a campaign. The flow is a StepperLayout fed by
 * CampaignStepper, and its step fragments and the image bottom sheet call back through listener
 * interfaces. Nearly all of those callbacks are forwarded to CampaignPresenter, which holds the
 * campaign state and drives this screen back through public methods such as creatingCampaign,
 * networkDone, showError and showStep. Camera and gallery picks are gated by runtime permission
 * checks, and their activity results go straight to the presenter. UI events travel to the
 * presenter on a shared PublishSubject, so onCreate must subscribe the presenter before emitting
 * the first event.
 */
package it.quanolio.emplateshop.viper.main.createEdit

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.stepstone.stepper.Step
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.Shop
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.util.toast.QuanolioToastData
import it.quanolio.emplateshop.util.toast.QuanolioToastManager
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.createEdit.steps.MediaFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.PlanFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.CampaignStepper
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.DetailsFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.preview.PreviewFragment
import it.quanolio.emplateshop.viper.widgets.BottomSheetFragment
import it.quanolio.emplateshop.viper.widgets.BottomSheetListener

import kotlinx.android.synthetic.main.activity_create_edit_campaign.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Implements every step fragment's listener so the fragments reach the presenter only through this
 * activity.
 */
class CreateEditCampaignActivity : AppCompatActivity(), MediaFragment.MediaFragmentListener, DetailsFragment.DetailsFragmentListener,
        PlanFragment.PlanFragmentListener, PreviewFragment.Previewer, BottomSheetListener, AnkoLogger {

    /**
     * These request codes let onRequestPermissionsResult know which picker to launch once the
     * requested permissions are granted.
     */
    private val REQUEST_FROM_CAMERA = 321
    private val REQUEST_FROM_GALLERY = 123
    /**
     * From API 29 the app's own external files need no storage permission, and newer Android
     * versions never grant it, so it is asked for only below 29.
     */
    private val storagePermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf<String>()

    /**
     * Built during construction with this activity's fragment manager, but attached to
     * stepperLayout only in onCreate.
     */
    val stepper : CampaignStepper = CampaignStepper(supportFragmentManager, this)
    private var progressDialog: ProgressDialog? = null
    /**
     * onCreate replaces this instance with a new presenter before any setup runs on it.
     */
    private var presenter: CampaignPresenter = CampaignPresenter(this)
    /**
     * A single sheet instance is reused for every media item the user edits.
     */
    private val bottomSheetFragment : BottomSheetFragment = BottomSheetFragment()

    /**
     * A PublishSubject keeps no past events, so anything emitted before setupUiEvents subscribes
     * the presenter is lost.
     */
    private val uiEvents: PublishSubject<UiEvent> = PublishSubject.create()
    /**
     * Lazy, so the toastWrapper lookup runs on the first toast, after setContentView has inflated
     * the layout.
     */
    private val quanolioToastManager : QuanolioToastManager by lazy { createToastManager() }

    /**
     * Throws if toastWrapper is missing or is not a RelativeLayout, because findViewById returning
     * null also fails the is-check.
     */
    private fun createToastManager(): QuanolioToastManager {
        val layout = findViewById<ViewGroup>(R.id.toastWrapper)
        if (layout !is RelativeLayout) {
            throw IllegalArgumentException("Toast container layout must be an instance of RELATIVE LAYOUT")
        }
        return QuanolioToastManager(this, layout)
    }

    /**
     * Opens this app's page in system settings, where the user can grant a permission that was
     * refused.
     */
    private fun goToSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * all() returns true for an empty list, so on API 29+ the call
     * hasPermissions(*storagePermissions) passes with nothing checked, and the gallery opens
     * directly.
     */
    private fun hasPermissions(vararg permissionStrings : String): Boolean {
        return permissionStrings.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The listener is set after show(), so the sheet's crop and filter buttons report back to this
     * activity.
     */
    private fun showBottomSheetDialogFragment() {
        bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
        bottomSheetFragment.setBottomSheetListener(this)
    }

    /**
     * The toast is infinite, so it stays until its button is pressed, which opens settings and
     * clears any queued toasts.
     */
    private fun showDeniedPermissionsToast() {
        quanolioToastManager.show(QuanolioToastData.ToastDataBuilder()
                .setMessage(this, R.string.permission_message)
                .setIcon(R.drawable.toast_icon_question)
                .addToastButton(R.string.permission_grant, View.OnClickListener {
                    goToSettings()
                    quanolioToastManager.hideToastAndClearQueue()
                })
                .makeInfinite().build())
    }

    /**
     * These category callbacks hold no state of their own and forward to the presenter.
     */
    override fun categorySelected(postCategory: PostCategory) {presenter.categorySelected(postCategory)}
    override fun categoryUnselected(postCategory: PostCategory) {presenter.categoryUnselected(postCategory)}
    override fun getCategories(): ArrayList<PostCategory>? {return presenter.getCategories()}
    override fun getSelectedCategories(): Set<Int> {return presenter.getSelectedCategoriesIds()}

    /**
     * Discarding finishes the activity, while continuing only closes the dialog and leaves the
     * flow where it was.
     */
    fun confirmFinish() {
        val dialog = alert(R.string.dirty_campaign_message, R.string.dirty_campaign_title) {
            positiveButton(R.string.discard_changes) {
                it.dismiss()
                finish()
            }
            negativeButton(R.string.continue_editing) { it.dismiss() }
        }
        dialog.show()
    }

    /**
     * The dialog is kept in a field so that networkDone or showError can dismiss it later.
     */
    fun creatingCampaign() { progressDialog = indeterminateProgressDialog(R.string.please_wait, R.string.publishing).apply { show() } }

    /**
     * The sheet is closed first so it is not left over the crop screen.
     */
    override fun cropButtonClicked() {
        this.hideDialogFragment()
        presenter.openCropActivityForEdit()
    }

    override fun detailsUpdated(campaignDetails: CampaignDetails) { presenter.detailsUpdated(campaignDetails) }
    /**
     * Also marks verification as failed, which puts the button into its failed look, and
     * enableNext undoes both flags.
     */
    override fun disableNext() {
        stepperLayout.setNextButtonEnabled(false)
        stepperLayout.setNextButtonVerificationFailed(true)
    }

    /**
     * The media is stored in the presenter before the sheet opens, so a later crop or filter
     * choice acts on this item.
     */
    override fun editMediaClicked(media: Media) {
        presenter.setImageToEdit(media)
        this.showBottomSheetDialogFragment()
    }

    override fun enableNext() {
        stepperLayout.setNextButtonEnabled(true)
        stepperLayout.setNextButtonVerificationFailed(false)
    }

    override fun filtersButtonClicked() {
        this.hideDialogFragment()
        presenter.startImageFiltersActivity()
    }

    override fun getCampaignDetails(): CampaignDetails? {return presenter.campaignDetails}
    override fun getImages(): MutableList<Media> {return presenter.images}
    override fun getParameters(): List<Parameter> {return presenter.getParameters() }
    override fun getPeriod(): Period? {return presenter.period}
    override fun getShop(): Shop? {return presenter.shop}
    override fun getThumbnail(): Media? {return presenter.getThumbnail()}
    override fun hasParametersEnabled(): Boolean {return presenter.hasParametersEnabled()}

    fun hideDialog(dialog: AlertDialog) { dialog.hide() }
    /**
     * Guarded by isVisible, so calling this while the sheet is closed does nothing.
     */
    fun hideDialogFragment() {if(bottomSheetFragment.isVisible) bottomSheetFragment.dismiss()}

    override fun isCampaignCollectible(): Boolean {return presenter.isCampaignCollectible()}
    override fun isExistingCampaign(): Boolean {return presenter.hasExistingCampaign()}
    override fun mediaCorrect(): VerificationError? {return presenter.isMediaCorrect()}

    /**
     * Uses a safe call, so it is a no-op when no progress dialog was ever shown.
     */
    fun networkDone() {progressDialog?.dismiss()}

    /**
     * Every result is passed to the presenter unchanged, request code included, so the presenter
     * does the matching.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * super is not called, so leaving the screen on back is entirely up to the presenter.
     */
    override fun onBackPressed() {presenter.onBackPressed()}

    /**
     * On API 28, for example, CAMERA and WRITE_EXTERNAL_STORAGE must both be granted; if either is
     * missing, both are requested under REQUEST_FROM_CAMERA.
     */
    override fun onCameraButtonClicked() {
        when{
          hasPermissions(Manifest.permission.CAMERA, *storagePermissions) -> presenter.dispatchCameraIntent()
          else -> ActivityCompat.requestPermissions(this, arrayOf(
                  Manifest.permission.CAMERA,
                  *storagePermissions), REQUEST_FROM_CAMERA)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_edit_campaign)

        // The adapter has to be set before the presenter is restored, since showStep and the step
        // callbacks depend on it.
        stepperLayout.setAdapter(stepper)
        stepperLayout.setListener(object: StepperLayout.StepperListener {

            override fun onCompleted(completeButton: View?) {presenter.completeClicked()}

            // A failed verification only disables Next, without also setting the failed look that
            // disableNext sets.
            override fun onError(verificationError: VerificationError) {stepperLayout.setNextButtonEnabled(false)}

            override fun onReturn() {}

            // verifyStep() returns null when the step is valid, so a step that is complete on
            // arrival opens with Next enabled, and any VerificationError disables it.
            override fun onStepSelected(newStepPosition: Int) {
                val step: Step? = stepper.findStep(newStepPosition)
                if (step != null) {
                    presenter.stepFragmentSelected(step)
                    when (step.verifyStep()) {
                        null -> enableNext()
                        else -> disableNext()
                    }
                }
            }
        })

        // A saved bundle takes precedence, so after a restore the launching intent is not read
        // again.
        presenter = CampaignPresenter(this)
        presenter.apply {
           when {
               savedInstanceState != null -> setupFromBundle(savedInstanceState)
               else -> setupFromIntent(intent)
           }
       }
        // share() lets several presenter subscribers use one upstream subscription to the subject.
        presenter.setupUiEvents(uiEvents.share())

        uiEvents.onNext(EventLogEvents.StartScreenTrackEvent)
    }

    /**
     * The stop event is sent before cleanup, while the presenter is still subscribed to receive
     * it.
     */
    override fun onDestroy() {
        uiEvents.onNext(EventLogEvents.StopScreenTrackEvent(ScreenName.CAMPAIGN))
        presenter.cleanup()
        super.onDestroy()
    }

    /**
     * Below API 29 the storage permission is requested under REQUEST_FROM_GALLERY, and above that
     * the gallery opens at once.
     */
    override fun onGaleryButtonClicked() {
        when {
            hasPermissions(*storagePermissions)  -> presenter.dispatchGalleryIntent()
            else -> ActivityCompat.requestPermissions(this, storagePermissions, REQUEST_FROM_GALLERY)
        }
    }

    /**
     * Any denied permission shows the settings toast and runs no picker, even if the other
     * permission in the same request was granted. A cancelled request (empty results) runs none.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = when {
        grantResults.isEmpty() -> {}
        grantResults.contains(PackageManager.PERMISSION_DENIED) -> showDeniedPermissionsToast()
        (requestCode == REQUEST_FROM_CAMERA) -> presenter.dispatchCameraIntent()
        (requestCode == REQUEST_FROM_GALLERY) -> presenter.dispatchGalleryIntent()
        else -> {}
    }

    /**
     * The current step position is saved together with the presenter state, so setupFromBundle
     * gets it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveToBundle(outState, stepperLayout.getCurrentStepPosition())
    }

    /**
     * These parameter and period callbacks forward to the presenter, which owns the edited values.
     */
    override fun parameterAdded(parameter: Parameter) { presenter.parameterAdded(parameter) }
    override fun parameterChecked(parameter: Parameter) { presenter.parameterChecked(parameter) }
    override fun parameterEdited(parameter: Parameter) { presenter.parameterEdited(parameter) }
    override fun parameterRemoved(parameter: Parameter) { presenter.parameterRemoved(parameter) }
    override fun pickedPeriod(period: Period) { presenter.pickedPeriod(period) }

    /**
     * Dismisses any progress dialog, logs the raw throwable, and then shows a friendlier message;
     * if the content view has no child, the error is only logged.
     */
    fun showError(throwable: Throwable) {
        networkDone()
        error(throwable.localizedMessage, throwable)
        val layout = findViewById<View>(android.R.id.content) as? ViewGroup
        val view = layout?.getChildAt(0)
        if (view != null) {
            val uiError = throwable.toUiFriendlyError(this).localizedMessage
            Snackbar.make(view, uiError, Snackbar.LENGTH_SHORT).apply { show() }
        }
    }

    /**
     * Not cancelable, and the dialog is returned so the caller can later close it with hideDialog.
     */
    fun showLoadingCategoriesDialog(): AlertDialog {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.loading))
        builder.setView(R.layout.simple_progress_bar)
        return builder.create().apply { show() }
    }

    /**
     * The only button finishes the activity, so the user cannot go on with a campaign that failed
     * to load.
     */
    fun showLoadingCategoriesFatalErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.error_occurred))
        builder.setMessage(getString(R.string.could_not_load_campaign))
        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> finish() }
        builder.create().show()
    }

    /**
     * Posts to the UI thread, so callers on a background thread can move the stepper.
     */
    fun showStep(step: Int) {
        runOnUiThread {  stepperLayout.setCurrentStepPosition(step) }
    }

}
