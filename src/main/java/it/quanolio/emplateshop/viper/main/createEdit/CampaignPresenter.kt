/*
 * Runs the create-or-edit campaign wizard: it holds the campaign being built (details, period,
 * images, selected category ids and parameters), and the step fragments read and change that state
 * through its public methods. Setup comes from the launching intent, from a saved Bundle, or
 * starts a new campaign, and must happen before completeClicked, which dereferences
 * campaignDetails and period with !!. Images flow from the camera or gallery to the crop screen,
 * then to a thumbnail upload, then into images; existing images can be cropped again or filtered,
 * and each result returns through onActivityResult by request code. Completing sends a create or
 * an update call through the interactor and finishes the activity. Every Rx subscription goes into
 * one CompositeDisposable that cleanup disposes, and network results are observed on the main
 * thread.
 */
package it.quanolio.emplateshop.viper.main.createEdit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.stepstone.stepper.Step
import com.stepstone.stepper.VerificationError
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.AspectRatio
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.CreateCampaignDetails
import it.quanolio.emplateshop.data.CreateImages
import it.quanolio.emplateshop.data.CreatePeriod
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.Shop
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.LastSavedParameters
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.common.BasePresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.createEdit.imageEdit.ImageEditActivity
import it.quanolio.emplateshop.viper.main.createEdit.steps.MediaFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.PlanFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.AbstractStepFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.DetailsFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.preview.PreviewFragment
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor
import timber.log.Timber

/**
 * Keeps the hosting activity for dialogs, step lookup, showing steps and starting child activities
 * for results.
 */
class CampaignPresenter(private val activity: CreateEditCampaignActivity) : BasePresenter(), AnkoLogger {

    /**
     * Every subscription the presenter makes is added here, so cleanup can stop them all together;
     * anything added after dispose is disposed straight away.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Read again from the current user on each access, so it is null whenever no user or no shop
     * is present.
     */
    val shop: Shop?
        get() = Auth.currentUser()?.shop

    /**
     * Only the presenter assigns it: from the campaign, from the Bundle, or whole through
     * detailsUpdated.
     */
    var campaignDetails: CampaignDetails? = null
        private set

    /**
     * Assigned from the campaign, from the Bundle, or by pickedPeriod with normalised times.
     */
    var period: Period? = null
        private set

    /**
     * Full category list, from prefs or the server. It stays null until one of them is loaded, and
     * it is the list that selected ids are matched against.
     */
    private var campaignCategories: ArrayList<PostCategory>? = null

    /**
     * A set, so selecting the same category twice keeps one id.
     */
    private var selectedCampaignCategoriesIds = mutableSetOf<Int>()

    /**
     * This should have a value only when the user is editing an existing campaign.
     */
    private var existingCampaign: Campaign? = null

    /**
     * These constants require values lower than 16 bit (65,536)
     */
    private val REQUEST_IMAGE_CAPTURE = 123
    /**
     * onActivityResult tells results apart by these codes, so each must differ from the others and
     * from UCrop.REQUEST_CROP.
     */
    private val REQUEST_GALLERY = 321
    private val REQUEST_FILTER = 456

    // Bundle keys for the state that IntentKeys has no entry for
    private val PARAMETERS_KEY = "PARAMETERS"
    /**
     * saveToBundle writes with these keys and setupFromBundle reads with them, so both sides must
     * use the same strings.
     */
    private val CAMERA_PHOTO_PATH_KEY = "CAMERA_PHOTO_PATH"

    /**
     * Saved in the Bundle so the crop can still find the photo if the activity is recreated while
     * the camera app is open.
     */
    private var currentCameraPhotoPath: String? = null

    internal val interactor = CampaignInteractor()

    /**
     * Entries with parameterEnabled true are sent on completion; setupFromBundle may replace the
     * whole list.
     */
    private var parameterList = mutableListOf<Parameter>()

    /**
     * on edit mode list gets filled after create view time, so we need a reference to this object
     */
    val images = mutableListOf<Media>()

    /**
     * The image that a crop or filter result replaces in place; null means a cropped upload is
     * appended instead.
     */
    private var imageToEdit: Media? = null

    @SuppressLint("RxSubscribeDetector")
    private fun createStartScreenTrackingEvent(uiEvents: Observable<UiEvent>?) = uiEvents?.ofType(EventLogEvents.StartScreenTrackEvent::class.java)
            ?.subscribe({ interactor.startScreenTracking() }, { e -> Timber.d(e, "an error occurred while starting screen tracking") })

    /**
     * Drops events unless an existing campaign is loaded (its name and id non-null), so a new
     * campaign never stops tracking and the !! calls below always find values.
     */
    @SuppressLint("RxSubscribeDetector")
    private fun createStopScreenTrackingEvent(uiEvents: Observable<UiEvent>?) = uiEvents?.ofType(EventLogEvents.StopScreenTrackEvent::class.java)
            ?.map { it.screenName }
            ?.map {
                val name = it
                val campaignName = existingCampaign?.name
                val campaignId = existingCampaign?.id
                Triple(name, campaignName, campaignId)
            }
            ?.filter { it.second != null && it.third != null }
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({ interactor.stopScreenTracking(it.second!!, it.third!!) },
                    { e -> Timber.d(e, "an error occurred while stopping screen tracking") })

    /**
     * Categories in prefs are used at once with no network call. Only when prefs are empty does it
     * show a dialog and load from the server, then save the result to prefs.
     */
    private fun fetchAllCategories(campaignIsNew: Boolean) {
        val savedCategories = interactor.getPostCategoriesFromPrefs()
        if (savedCategories.isNotEmpty()) {
            campaignCategories = savedCategories
        } else {
            val loadingDialog = activity.showLoadingCategoriesDialog()
            subscriptions.add(subscribeWithNetworkErrorHandling(interactor.getPostCategoriesFromServer()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()),
                    {
                        activity.hideDialog(loadingDialog)
                        campaignCategories = it
                        CampaignCategories.saveCategories(it)
                        // After a server load, a new campaign continues setup here. An existing
                        // campaign is set up by its own media load, which may have found no
                        // categories yet, so its selected ones are matched again here.
                        if (campaignIsNew) {
                            proceedWithNewCampaign()
                        } else {
                            existingCampaign?.let { campaign -> selectedCampaignCategoriesIds = interactor.getIdsSetFromSelectedPostCategoriesMutableList(campaign.postcategories, it) }
                        }
                    },
                    networkErrorHandling(loadingDialog)))
        }
    }

    /**
     * Null when the intent carries no campaign; setupFromIntent treats that as a new campaign.
     */
    private fun getCampaignFromIntent(intent: Intent): Campaign? {
        return intent.getParcelableExtra(IntentKeys.CAMPAIGN.name)
    }

    /**
     * Publishes the cropped file, shows upload progress as 1 of 1, then uploads it as a thumbnail.
     */
    private fun handleCroppedImage(croppedImgUri: Uri?) {
        croppedImgUri ?: return
        interactor.publishImageToGallery(activity, croppedImgUri)
        val step = activity.stepper.findStep(0) as MediaFragment
        step.showUpload(1, 1)
        val uploadThumbnail = interactor.uploadThumbnail(croppedImgUri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // With imageToEdit set, the upload takes its slot: images [A,B,C] while editing B gives
        // index 1, removal gives [A,C], insertion gives [A,new,C]. Without it, the media is
        // appended. uploadDone gets the index found by indexOf.
        subscriptions.add(subscribeWithNetworkErrorHandling(uploadThumbnail,
                { media ->
                    imageToEdit?.let { item ->
                        val editedItemIndex = images.indexOf(item)
                        images.remove(item)
                        images.add(editedItemIndex, media)
                    } ?: images.add(media)
                    step.uploadDone(images.indexOf(media))
                },
                { step.uploadFailed() }))
    }

    private fun imagePickedFromGallery(data: Intent) {
        // A new empty file is the crop destination and the picked content URI is the source; if
        // the result has no data URI, no crop screen opens.
        val resultUri = Uri.fromFile(Image.makeEmptyImageFile(activity))
        data.data?.let { openCropActivity(it, resultUri) }
    }

    /**
     * Shared by the category and media loads: it closes their loading dialog and shows the fatal
     * category-loading dialog.
     */
    private fun networkErrorHandling(loadingDialog: AlertDialog): (Throwable) -> Unit {
        return {
            activity.hideDialog(loadingDialog)
            activity.showLoadingCategoriesFatalErrorDialog()
        }
    }

    private fun openCropActivity(source: Uri, destination: Uri) {
        // First argument 0 makes the 4:3 entry the default. The middle entry has zero ratios and
        // the original label, and free-style crop lets the user drag any ratio. The crop result
        // returns to the activity under UCrop.REQUEST_CROP.
        val options = UCrop.Options().apply {
            setCompressionQuality(90)
            setToolbarTitle(activity.getString(R.string.crop_and_rotate))
            setFreeStyleCropEnabled(true)
            setAspectRatioOptions(0, AspectRatio("4:3", 4.0f, 3.0f),
                    AspectRatio(QuanolioShopApp.appContext().getString(R.string.ucrop_label_original), 0f, 0f),
                    AspectRatio("16:9", 16.0f, 9.0f))
        }
        UCrop.of(source, destination)
                .withMaxResultSize(android.R.attr.maxWidth, android.R.attr.maxHeight)
                .withOptions(options)
                .start(activity)
    }

    /**
     * Source and destination are the same file, so the crop overwrites the camera photo in place.
     */
    private fun openCropActivityForCamera() {
        val imgUri = Uri.fromFile(File(currentCameraPhotoPath))
        openCropActivity(imgUri, imgUri)
    }

    /**
     * Campaign-derived details and period are set at once; images, category matching and
     * parameters wait for the media load.
     */
    private fun proceedWithExistingCampaign(intent: Intent, campaign: Campaign) {
        existingCampaign = campaign
        campaignDetails = CreateCampaignDetails(campaign)
        period = CreatePeriod(campaign)

        val images = CreateImages(campaign)
        val loadingDialog = activity.showLoadingCategoriesDialog()
        val mediaFromIdsObservable = interactor.mediaFromIds(images)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        subscriptions.add(subscribeWithNetworkErrorHandling(mediaFromIdsObservable,
                {
                    loadingDialog.dismiss()
                    this.images.addAll(it)

                    val imageFragment = activity.stepper.findStep(0) as MediaFragment
                    imageFragment.imagesChanged()

                    // campaignCategories may still be null here when a server load is pending;
                    // fetchAllCategories matches the ids again once it returns.
                    selectedCampaignCategoriesIds = existingCampaign?.let { interactor.getIdsSetFromSelectedPostCategoriesMutableList(it.postcategories, campaignCategories).toMutableSet() } ?: mutableSetOf()

                    // If both flags are set, step 3 is shown first and step 1 last, so step 1 ends
                    // up visible.
                    if (intent.getBooleanExtra(IntentKeys.PREVIEW.name, false)) {
                        activity.showStep(3)
                    }

                    if (intent.getBooleanExtra(IntentKeys.STOCK_STATUS.name, false)) {
                        // Step 1 may already exist, so the flag goes into the same Bundle it holds
                        // as arguments.
                        activity.stepper.bundle.putBoolean(IntentKeys.STOCK_STATUS.name, true)
                        activity.showStep(1)
                    }

                    // add parameters if exist in campaign
                    for (parameter in campaign.parameters) {
                        parameterList.add(Parameter(parameter.key, true, parameter.value))
                    }
                    LastSavedParameters.getParameters().forEach {
                        if (!campaign.parameters.containsKey(it.parameterTitle)) {
                            parameterList.add(Parameter(it.parameterTitle, false, it.parameterOption))
                        }
                    }

                }, networkErrorHandling(loadingDialog)))
    }

    private fun proceedWithNewCampaign() {
        // This can run twice (again after a server category load), so the list starts empty.
        parameterList.clear()
        // Selects categories automatically from the prefs list when none are chosen, then reads
        // the chosen ids back as this campaign's selection.
        interactor.autoSelectCategoriesIdsIfEmpty(interactor.getPostCategoriesFromPrefs())
        selectedCampaignCategoriesIds = interactor.getSelectedCategoriesIds().toMutableSet()
        // All last-saved parameters start disabled for a new campaign.
        LastSavedParameters.getParameters().forEach {
            parameterList.add(Parameter(it.parameterTitle, false, it.parameterOption))
        }
    }

    fun categorySelected(postCategory: PostCategory) {
        selectedCampaignCategoriesIds.add(postCategory.id)
    }

    fun categoryUnselected(postCategory: PostCategory) {
        selectedCampaignCategoriesIds.remove(postCategory.id)
    }

    /**
     * A disposed CompositeDisposable cannot be reused, so the presenter has no subscriptions after
     * this.
     */
    fun cleanup() {
        subscriptions.dispose()
    }

    fun completeClicked() {

        // Worked out before the request starts, comparing the ids with the existing campaign's
        // categories (or none) before anything is sent.
        val selectedCategoriesChanged = interactor.selectedCategoriesChanged(existingCampaign, selectedCampaignCategoriesIds)

        activity.creatingCampaign()

        val campaignPostCategories = interactor.getPostCategoriesMutableListFromSelectedIdsSet(selectedCampaignCategoriesIds, campaignCategories)

        // parameters are only sent for collectible campaigns
        val parameterMap = mutableMapOf<String, List<String>>()
        if (campaignDetails?.collectible == true) {
            interactor.getEnabledParameters(parameterList).forEach {
                parameterMap[it.parameterTitle] = it.parameterOption ?: listOf()
            }
        }

        // When editing, the existing campaign object takes the new parameter map before the
        // update. approved is read before the call, and that value picks which log call runs on
        // success. With no existing campaign, a create call is made.
        val campaignCall = existingCampaign?.let {
            it.parameters = parameterMap
            val wasApproved = it.approved
            interactor.updateCampaign(it, campaignDetails!!, period!!, images, campaignPostCategories)
                    .doOnSuccess { if (wasApproved) interactor.logEditedCampaign(it) else interactor.logApprovedCampaign(it) }
        } ?: interactor.createCampaign(campaignDetails!!, period!!, parameterMap, images, campaignPostCategories)

        subscriptions.add(subscribeWithNetworkErrorHandling(campaignCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()),
                {
                    // Selected ids are written to prefs only when they changed, so unchanged
                    // selections leave stored preferences as they were.
                    if (selectedCategoriesChanged) {
                        interactor.updateSelectedCategoriesIdsPrefs(selectedCampaignCategoriesIds)
                    }
                    interactor.logCampaignCreatedEvent(it.name, it.id)
                    activity.networkDone()
                    activity.finish()
                }, { activity.showError(it) })

        )
    }

    fun detailsUpdated(newDetails: CampaignDetails) {
        campaignDetails = newDetails
    }

    fun dispatchCameraIntent() {
        // The camera app writes into a FileProvider content URI for a fresh file. Its path is
        // stored before the camera starts because the result intent is not read for the image.
        val imageFile = Image.makeEmptyImageFile(activity)
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imageURI = FileProvider.getUriForFile(activity, activity.getString
        (R.string.file_provider), imageFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI)
        currentCameraPhotoPath = imageFile.absolutePath
        activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
    }

    fun dispatchGalleryIntent() {
        // The picked image comes back as data.data under REQUEST_GALLERY.
        val galleryIntet = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(galleryIntet, REQUEST_GALLERY)
    }

    fun getCategories(): ArrayList<PostCategory>? {
        return campaignCategories
    }

    /**
     * Returns the live list, so later changes through the parameter methods show in it.
     */
    fun getParameters(): List<Parameter> = parameterList

    fun getSelectedCategoriesIds(): Set<Int> {
        return selectedCampaignCategoriesIds
    }

    /**
     * The first image counts as the thumbnail.
     */
    fun getThumbnail(): Media? {
        return if (images.size > 0) images[0] else null
    }

    fun hasExistingCampaign(): Boolean {
        return existingCampaign != null
    }

    fun hasParametersEnabled() = parameterList.any { it.parameterEnabled }

    fun isCampaignCollectible(): Boolean {
        return campaignDetails?.collectible ?: false
    }

    /**
     * The stepper blocks leaving the media step while the list is empty; null lets it pass.
     */
    fun isMediaCorrect(): VerificationError? {
        return if (images.size == 0) VerificationError("") else null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Camera and gallery results clear imageToEdit, so the cropped upload is appended
            // rather than replacing an image.
            REQUEST_IMAGE_CAPTURE -> if (resultCode == Activity.RESULT_OK) {
                imageToEdit = null
                openCropActivityForCamera()
            }
            REQUEST_GALLERY -> if (resultCode == Activity.RESULT_OK) {
                imageToEdit = null
                data?.let { imagePickedFromGallery(it) }
            }
            UCrop.REQUEST_CROP -> {
                // The dialog fragment is hidden for any crop result, but only RESULT_OK uploads
                // the output.
                activity.hideDialogFragment()
                if (resultCode == Activity.RESULT_OK) {
                    handleCroppedImage(data?.let { UCrop.getOutput(it) })
                }
            }
            // Accepts the result without checking resultCode; only missing data skips it. The
            // filtered media replaces imageToEdit at its index, as the crop upload does.
            REQUEST_FILTER -> {
                activity.hideDialogFragment()
                data?.let {
                    val filteredImage = it.getParcelableExtra<Media>(IntentKeys.IMAGE_RESULT.name)
                    val indexOfImage = images.indexOf(imageToEdit)
                    images.remove(imageToEdit)
                    images.add(indexOfImage, filteredImage)
                    val imageFragment = activity.stepper.findStep(0) as MediaFragment
                    imageFragment.uploadDone(indexOfImage)
                }
            }
        }
    }

    fun onBackPressed() {
        // The interactor compares the current state with the existing campaign (null for a new
        // one) to decide between asking for confirmation and closing.
        if (interactor.hasChanges(existingCampaign, campaignDetails, selectedCampaignCategoriesIds, period, images)) {
            activity.confirmFinish()
        } else {
            activity.finish()
        }
    }

    /**
     * Writes the original-size bitmap of imageToEdit to a file and crops that file in place;
     * nothing happens when no image is set.
     */
    fun openCropActivityForEdit() {
        imageToEdit?.let {
            subscriptions.add(Image.bitmap(activity, it, Image.Size.ORIGINAL)
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .map { media -> Image.bitmapToFile(media, activity) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ openCropActivity(it, it) }, { activity.showError(it) }))
        }
    }

    fun parameterAdded(parameter: Parameter) {
        // Equality decides duplicates, so an equal parameter already in the list is not added
        // again.
        if (!parameterList.contains(parameter)) parameterList.add(parameter)
    }

    fun parameterChecked(parameter: Parameter) {
        // The matching list entry gets the opposite of the passed flag: a parameter passed with
        // enabled true leaves the entry false.
        parameterList.firstOrNull { it == parameter }?.parameterEnabled = !parameter.parameterEnabled
    }

    fun parameterEdited(parameter: Parameter) {
        parameterList.firstOrNull { it == parameter }?.parameterTitle = parameter.parameterTitle
    }

    fun parameterRemoved(parameter: Parameter) {
        parameterList.remove(parameter)
    }

    /**
     * Helper function that sets the time for the [newPeriod]:
     * the startDate goes 00:00:00 and the stopDate 23:59:59
     */
    fun pickedPeriod(newPeriod: Period) {
        // Uses the default calendar. A start of 15 Mar 14:30 becomes 15 Mar 00:00:00, and a stop
        // of 20 Mar 09:00 becomes 20 Mar 23:59:59.
        val currentCalendar = Calendar.getInstance()
        currentCalendar.time = newPeriod.startDate
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0)
        currentCalendar.set(Calendar.MINUTE, 0)
        currentCalendar.set(Calendar.SECOND, 0)
        val startDate = currentCalendar.time

        currentCalendar.time = newPeriod.stopDate
        currentCalendar.set(Calendar.HOUR_OF_DAY, 23)
        currentCalendar.set(Calendar.MINUTE, 59)
        currentCalendar.set(Calendar.SECOND, 59)

        val stopDate = currentCalendar.time!!
        period = Period(startDate, stopDate)
    }

    /**
     * Does nothing when outBundle is null. It writes every field setupFromBundle reads back, plus
     * the current step.
     */
    fun saveToBundle(outBundle: Bundle?, currentStep: Int) {
        outBundle?.putParcelable(IntentKeys.CAMPAIGN.name, existingCampaign)
        outBundle?.putParcelable(IntentKeys.DETAILS.name, campaignDetails)
        outBundle?.putParcelable(IntentKeys.PERIOD.name, period)
        outBundle?.putParcelableArray(IntentKeys.IMAGES.name, images.toTypedArray())
        outBundle?.putBoolean(IntentKeys.PREVIEW.name, false)
        outBundle?.putInt(IntentKeys.CURRENT_STEP.name, currentStep)
        outBundle?.putParcelableArrayList(IntentKeys.CATEGORIES.name, campaignCategories)
        outBundle?.putIntArray(IntentKeys.CATEGORIES_IDS.name, selectedCampaignCategoriesIds.toIntArray())
        outBundle?.putParcelableArrayList(PARAMETERS_KEY, ArrayList(parameterList))
        outBundle?.putParcelable(IntentKeys.IMAGE_TO_EDIT.name, imageToEdit)
        outBundle?.putString(CAMERA_PHOTO_PATH_KEY, currentCameraPhotoPath)
    }

    fun setImageToEdit(media: Media) {
        imageToEdit = media
    }

    /**
     * Restores state without loading categories or running either setup path. Images are appended
     * to the current list, and selected ids are replaced only when the Bundle holds them.
     */
    fun setupFromBundle(savedInstanceState: Bundle) {
        val campaign = savedInstanceState.getParcelable<Campaign>(IntentKeys.CAMPAIGN.name)
        val categories = savedInstanceState.getParcelableArrayList<PostCategory>(IntentKeys.CATEGORIES.name)
        val selectedCategories = savedInstanceState.getIntArray(IntentKeys.CATEGORIES_IDS.name)?.toMutableSet()

        existingCampaign = campaign
        campaignCategories = categories
        selectedCategories?.let { this.selectedCampaignCategoriesIds = it }

        campaignDetails = savedInstanceState.getParcelable(IntentKeys.DETAILS.name)
        period = savedInstanceState.getParcelable(IntentKeys.PERIOD.name)
        val imgs = savedInstanceState.getParcelableArray(IntentKeys.IMAGES.name)
        imgs?.forEach { images.add(it as Media) }
        savedInstanceState.getParcelableArrayList<Parameter>(PARAMETERS_KEY)?.let { parameterList = it }
        imageToEdit = savedInstanceState.getParcelable(IntentKeys.IMAGE_TO_EDIT.name)
        currentCameraPhotoPath = savedInstanceState.getString(CAMERA_PHOTO_PATH_KEY)

        // Reopens the step that was current when the state was saved.
        activity.showStep(savedInstanceState.getInt(IntentKeys.CURRENT_STEP.name))
    }

    fun setupFromIntent(intent: Intent) {
        // Categories load before either path runs, so categories already in prefs are present when
        // an existing campaign matches its selected ids.
        val campaign = getCampaignFromIntent(intent)
        fetchAllCategories(campaign == null)
        campaign?.let { proceedWithExistingCampaign(intent, it) }
                ?: proceedWithNewCampaign()

    }

    fun setupUiEvents(uiEvents: Observable<UiEvent>) {
        subscriptions.addAll(createStartScreenTrackingEvent(uiEvents), createStopScreenTrackingEvent(uiEvents))
    }

    fun startImageFiltersActivity() {
        // Passes imageToEdit to the filter screen; its result returns under REQUEST_FILTER.
        activity.startActivityForResult(activity.intentFor<ImageEditActivity>(IntentKeys.IMAGE_TO_EDIT.name to imageToEdit), REQUEST_FILTER)
    }

    fun stepFragmentSelected(stepFragment: Step) {
        // The details step gets the reservable switch state and the current details. Only for a
        // new campaign does it then show the click-and-collect reminder or, failing that, the
        // keyboard.
        if (stepFragment is DetailsFragment) {
            stepFragment.displayReservableSwitch(interactor.isClickAndCollectEnabled())
            campaignDetails?.let { stepFragment.bindDetailsToView(it) }
            if (!hasExistingCampaign())
                if (interactor.shouldShowClickAndCollectReminder()) {
                    stepFragment.showClickAndCollectReminder()
                } else {
                    stepFragment.showSoftKeyboard()
                }

        } else if (stepFragment is MediaFragment || stepFragment is PlanFragment) (stepFragment as? AbstractStepFragment)?.hideSoftKeyboard() else if (stepFragment is PreviewFragment) {
        }
    }
}
