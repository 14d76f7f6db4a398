/*
 * Backs the campaign create and edit screen: it stores parameter choices, builds create and update
 * requests for the shop API, uploads thumbnails, loads media and categories, and checks whether
 * the form differs from a stored campaign. Selected category ids are kept in CampaignCategories;
 * getSelectedCategoriesIds trims them to the categories stored there, and one private id-matching
 * helper serves both hasChanges and selectedCategoriesChanged. Analytics go through the injected
 * EventLogManager and ITimeTracker, with startScreenTracking and stopScreenTracking wrapped around
 * the tracker and the value from stopTrackingTime logged with the campaign.
 */
package it.quanolio.emplateshop.viper.main.createEdit

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.CreateCampaign
import it.quanolio.emplateshop.data.CreateCouponContent
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Parameter
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.upload.ImageUpload
import it.quanolio.emplateshop.data.local.CampaignCategories
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.CouponContent
import it.quanolio.emplateshop.data.local.campaign.LastSavedParameters
import it.quanolio.emplateshop.data.local.campaign.LastUsedParameterOptions
import it.quanolio.emplateshop.data.local.campaign.Period

import java.io.File

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CampaignInteractor : KoinComponent {

    /**
     * Both are resolved lazily by Koin on first access, so a missing definition only fails when a
     * tracking or logging method runs.
     */
    private val eventLogManager: EventLogManager by inject()
    private val timeTracker: ITimeTracker by inject()

    /**
     * Saves the full list, disabled entries included, before filtering. Then it flattens the
     * options of enabled parameters, with a null option list treated as empty. Example: enabled A
     * ["x","y"], disabled B ["z"], enabled C null saves options ["x","y"] and returns [A, C].
     */
    fun getEnabledParameters(parametersArrayList: List<Parameter>): List<Parameter> {
        LastSavedParameters.saveParameters(parametersArrayList)
        val enabledParameters = parametersArrayList.filter { it.parameterEnabled }
        val optionsLists = enabledParameters.map { it.parameterOption ?: arrayListOf() }
        val allFlattenedOptions = mutableListOf<String>()
            .apply {
                optionsLists.forEach { options ->
                    if (options.isNotEmpty()) {
                        addAll(options)
                    }
                }
            }
        LastUsedParameterOptions.saveParameterOptions(allFlattenedOptions)
        // This is the same filter as enabledParameters, so the result equals that list.
        return parametersArrayList.filter { it.parameterEnabled }
    }

    fun publishImageToGallery(activity: CreateEditCampaignActivity, photoUri: Uri) {
        // Asks the media scanner to index the file at photoUri so it appears in the gallery.
        val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scannerIntent.data = photoUri
        activity.sendBroadcast(scannerIntent)
    }

    /**
     * The authority comes from the file_provider string resource, and FileProvider throws
     * IllegalArgumentException if photoPath lies outside the paths configured for that provider.
     */
    fun uriFromPath(activity: Context, photoPath: String): Uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider), File(photoPath))

    fun createCampaign(campaignDetails: CampaignDetails, period: Period, parameters: Map<String, List<String>>, images: List<Media>, postcategories: List<PostCategory>): Single<Campaign> {
        // Bundles the form pieces into a single CreateCampaign request body.
        val campaign = CreateCampaign(campaignDetails, period, parameters, images, postcategories)
        val api = Api.getQuanolioShopApi()
        return api.createCampaign(campaign)
    }

    fun uploadThumbnail(photoUri: Uri): Observable<Media> {
        // Turns a synchronous throw from the upload into an error Observable, so callers handle
        // every failure in onError.
        return try {
            ImageUpload.uploadThumbnail(photoUri)
        } catch (e: Throwable) {
            Observable.error(e)
        }
    }

    fun startScreenTracking() {
        timeTracker.startTrackingTime()
    }

    fun stopScreenTracking(campaignName: String, campaignId: Int) {
        // The value returned by the tracker is logged as seconds against this campaign.
        val secondsSpentOnReviewingScreen = timeTracker.stopTrackingTime()
        eventLogManager.logCampaignEvent(campaignId, campaignName, secondsSpentOnReviewingScreen)
    }

    fun logCampaignCreatedEvent(campaignName: String, campaignId: Int) {
        eventLogManager.logCampaignCreatedEvent(campaignName, campaignId)
    }

    fun logEditedCampaign(campaign: Campaign) {
        eventLogManager.logEditedCampaign(campaign)
    }

    fun logApprovedCampaign(campaign: Campaign) {
        eventLogManager.logApprovedCampaign(campaign)
    }

    /**
     * Mutates existingCampaign in place before sending it. The indexing below needs at least one
     * postfield, one postperiod and one image, or it throws IndexOutOfBoundsException.
     */
    fun updateCampaign(existingCampaign: Campaign, campaignDetails: CampaignDetails, period: Period, images: List<Media>, selectedPostCategories: List<PostCategory>): Single<Campaign> {
        existingCampaign.apply {
            this.name = campaignDetails.title
            // Coupon content is stored as JSON of CreateCouponContent, the same form that
            // hasChanges compares against.
            this.postfields[0].content = Gson().toJson(CreateCouponContent(campaignDetails, images))
            this.postperiods[0].start = period.startDate
            this.postperiods[0].stop = period.stopDate
            this.postcategories = selectedPostCategories.toMutableList()
            // The first image becomes the thumbnail, matching the order kept by mediaFromIds.
            this.thumbnail = images[0]
            // Saving an edit always marks the campaign approved.
            this.approved = true
            this.collectible = campaignDetails.collectible
        }
        return Api.getQuanolioShopApi().updateCampaign(existingCampaign.id, existingCampaign)
    }

    fun getPostCategoriesFromServer(): Single<ArrayList<PostCategory>> = Api.getQuanolioApi().getCategories()
    fun getPostCategoriesFromPrefs(): ArrayList<PostCategory> = CampaignCategories.categories

    /**
     * Walks the ids in set order and drops any id with no matching category. Example: ids {3,7}
     * with categories 7 and 9 gives [category 7]; null categories gives an empty list.
     */
    fun getPostCategoriesMutableListFromSelectedIdsSet(categoriesIds: Set<Int>, categories: ArrayList<PostCategory>?): MutableList<PostCategory> {
        val categoriesList = mutableListOf<PostCategory>()
        categoriesIds.forEach { savedId ->
            val category = categories?.find { it.id == savedId }
            if (category != null) {
                categoriesList.add(category)
            }
        }
        return categoriesList
    }

    private fun idsFromPostCategoriesMutableListMatchesIdsFromMutableSet(mutableList: MutableList<PostCategory>, mutableSet: Set<Int>): Boolean {
        // Equal sizes plus every list id being in the set counts as a match. Example: list ids
        // [2,5] against {5,2} is true, and against {2} it fails on size.
        if (mutableList.size != mutableSet.size) {
            return false
        }
        mutableList.forEach {
            if (!mutableSet.contains(it.id)) {
                // The id is not present in mutableSet
                return false
            }
        }
        return true
    }

    /**
     * Returns the intersection of the selected ids with the fetched categories, in the order of
     * allFetchedCategories.
     */
    private fun getAllSelectedCategoriesIdsInRangeOfCategoriesStoredInPrefs(allFetchedCategories: List<PostCategory>, selectedCategoriesIds: Set<Int>): Set<Int> {
        val validSelectedCategoriesIds = mutableSetOf<Int>()
        allFetchedCategories.forEach {
            if (selectedCategoriesIds.contains(it.id)) {
                validSelectedCategoriesIds.add(it.id)
            }
        }
        return validSelectedCategoriesIds
    }

    fun autoSelectCategoriesIdsIfEmpty(allValidCategories: List<PostCategory>) {
        // Does nothing when there is no current user, no shop or no shop categories.
        Auth.currentUser()?.shop?.shopCategories?.let { shopCategories ->
            CampaignCategories.autoSelectCategories(shopCategories, allValidCategories)
        }
    }

    fun hasChanges(existingCampaign: Campaign?, campaignDetails: CampaignDetails?, selectedCategoriesIds: Set<Int>, period: Period?, images: List<Media>): Boolean {
        // Creation mode: any filled-in field or image counts as a change
        return if (existingCampaign == null) {
            // The fields are only checked for emptiness, and a null campaignDetails counts as all
            // fields empty.
            !(campaignDetails?.priceBefore.isNullOrEmpty() &&
                    campaignDetails?.price.isNullOrEmpty() &&
                    campaignDetails?.discount.isNullOrEmpty() &&
                    campaignDetails?.description.isNullOrEmpty() &&
                    campaignDetails?.title.isNullOrEmpty() &&
                    images.isEmpty())
        } else {
            // Stored JSON is parsed into CouponContent and serialized again, so it is compared in
            // Gson's own output format. A null campaignDetails serializes as "null" and never
            // matches stored content.
            val gson = Gson()
            val couponContentHasNotChanged =
                    gson.toJson(gson.fromJson(existingCampaign.postfields[0].content, CouponContent::class.java)
                    ) == gson.toJson(campaignDetails?.let { CreateCouponContent(it, images) })

            val titleHasNotChanged = existingCampaign.name == campaignDetails?.title

            val campaignPeriodHasNotChanged = existingCampaign.postperiods[0].start == period?.startDate &&
                    existingCampaign.postperiods[0].stop == period?.stopDate

            // With no images left the thumbnail counts as changed.
            val thumbnailHasNotChanged = existingCampaign.thumbnail?.id == images.firstOrNull()?.id

            val postCategoriesHaveNotChanged = idsFromPostCategoriesMutableListMatchesIdsFromMutableSet(existingCampaign.postcategories, selectedCategoriesIds)

            // Any single differing part means the campaign has changes.
            !(titleHasNotChanged && couponContentHasNotChanged && campaignPeriodHasNotChanged && thumbnailHasNotChanged && postCategoriesHaveNotChanged)
        }
    }

    fun shouldShowClickAndCollectReminder(): Boolean {
        // The reminder shows only while click and collect is enabled, it has not been shown before
        // and the user has not replied.
        return !ClickAndCollect.hasShownReminder() &&
                ClickAndCollect.isEnabled() &&
                !ClickAndCollect.userHasReplied()
    }

    fun isClickAndCollectEnabled(): Boolean {
        return ClickAndCollect.isEnabled()
    }

    /**
     * Single.concat keeps the mediaIds order, so the first image stays the thumbnail. Any
     * failed request fails the whole result, and an empty id list yields an empty list.
     */
    fun mediaFromIds(mediaIds: List<Int>): Single<List<Media>> {
        val medias = mediaIds.map { mediaId ->
            Api.getQuanolioApi().getMedia(mediaId)
        }
        return Single.concat(medias).toList()
    }

    //region Selected Categories
    fun selectedCategoriesChanged(existingCampaign: Campaign?, selectedCategoriesIds: Set<Int>): Boolean {
        // In creation mode the selection always counts as changed.
        return if (existingCampaign == null) {
            true
        } else {
            !idsFromPostCategoriesMutableListMatchesIdsFromMutableSet(existingCampaign.postcategories, selectedCategoriesIds)
        }
    }

    fun getSelectedCategoriesIds(): Set<Int> {
        // Drops saved ids whose category is no longer among the categories kept in
        // CampaignCategories.
        return getAllSelectedCategoriesIdsInRangeOfCategoriesStoredInPrefs(CampaignCategories.categories, CampaignCategories.selectedCategoriesIds)
    }

    fun updateSelectedCategoriesIdsPrefs(selectedCategories: Set<Int>) {
        CampaignCategories.saveSelectedCategoriesIds(selectedCategories)
    }

    /**
     * Keeps only ids of intent categories that also exist in prefCategories; a null prefCategories
     * yields an empty set.
     */
    fun getIdsSetFromSelectedPostCategoriesMutableList(intentCategories: MutableList<PostCategory>, prefCategories: ArrayList<PostCategory>?) =
            mutableSetOf<Int>().apply {
                intentCategories.forEach { intentCategory ->
                    prefCategories?.firstOrNull { it.id == intentCategory.id }?.let { add(it.id) }
                }
            }
    //endregion
}
