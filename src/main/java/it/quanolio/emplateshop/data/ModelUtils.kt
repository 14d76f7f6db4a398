/*
 * Converts between the API Campaign model and the local campaign models, and builds fixed sample
 * objects. Coupon data travels as a JSON string in the first postfield's content. CreateCampaign
 * writes that string with CreateCouponContent, and CreateCampaignDetails and CreateImages read it
 * back. Only the first postfield and the first postperiod are read. Any later entries are ignored.
 */
package it.quanolio.emplateshop.data

import com.google.gson.Gson

import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.Chain
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Organization
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.PostField
import it.quanolio.emplateshop.data.api.models.PostPeriod
import it.quanolio.emplateshop.data.api.models.Shop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.Urls
import it.quanolio.emplateshop.data.local.campaign.CampaignDetails
import it.quanolio.emplateshop.data.local.campaign.CouponContent
import it.quanolio.emplateshop.data.local.campaign.Period

import java.util.Date

/**
 * With no postfields there is no coupon JSON, so only the name and collectible flag are filled and
 * redeemable is forced to false.
 */
fun CreateCampaignDetails(campaign: Campaign): CampaignDetails {
    if(campaign.postfields.isEmpty()) {
        return CampaignDetails(campaign.name, collectible = campaign.collectible, redeemable = false)
    }

    val gson = Gson()
    // Parses the JSON that CreateCampaign stores as the postfield content.
    val coupon = gson.fromJson(campaign.postfields[0].content, CouponContent::class.java)

    return CampaignDetails(
        campaign.name,
        coupon.text,
        coupon.price,
        coupon.priceBefore,
        coupon.discount,
        campaign.collectible,
        coupon.redeemable
    )
}

/**
 * Returns the media ids stored in the coupon JSON, or an empty list when the campaign has no
 * postfields.
 */
fun CreateImages(campaign: Campaign): List<Int> {
    if(campaign.postfields.isEmpty()) {
        return listOf()
    }

    val gson = Gson()
    val coupon = gson.fromJson(campaign.postfields[0].content, CouponContent::class.java)

    return coupon.images
}

/**
 * Returns null when the campaign has no periods, and otherwise returns the start and stop of the
 * first one.
 */
fun CreatePeriod(campaign: Campaign): Period? {
    if(campaign.postperiods.isEmpty()) {
        return null
    }

    return Period(
        campaign.postperiods[0].start,
        campaign.postperiods[0].stop
    )
}

/**
 * Keeps only the id of each image, so CreateImages later returns ids rather than Media objects.
 */
fun CreateCouponContent(
    campaignDetails: CampaignDetails,
    images: List<Media>
): CouponContent {
    return CouponContent(
        images = images.map { it.id },
        text = campaignDetails.description,
        price = campaignDetails.price,
        discount = campaignDetails.discount,
        priceBefore = campaignDetails.priceBefore,
        redeemable = campaignDetails.redeemable
    )
}

/**
 * Builds an unsaved Campaign with one period and one postfield holding the coupon JSON. The images
 * list must be non-empty because the first image becomes the thumbnail.
 */
fun CreateCampaign(
    campaignDetails: CampaignDetails,
    period: Period,
    parameters: Map<String, List<String>>,
    images: List<Media>,
    postCategories: List<PostCategory>
): Campaign {
    val gson = Gson()
    val content = gson.toJson(
        CreateCouponContent(campaignDetails, images)
    )
    // Copies the categories into a new ArrayList instead of passing the caller's list through.
    val categories = ArrayList<PostCategory>()

    categories.addAll(postCategories)
    return Campaign(
        name = campaignDetails.title,
        postperiods = arrayListOf(
            PostPeriod(-1, period.startDate, period.stopDate)
        ),
        postfields = arrayListOf(
            PostField(-1, content, 6)
        ),
        thumbnail = images[0],
        collectible = campaignDetails.collectible,
        postcategories = categories,
        parameters = parameters
    )
}

/**
 * Returns a fixed sample user whose shop has a fixed sample organization.
 */
fun CreateUser(): ShopUser {
    return ShopUser(
        1,
        "someone@mail.example",
        false,
        Shop(
            1,
            "Sample Store",
            true,
            null,
            true,
            0,
            0,
            Organization(
                1,
                "Some Mall"
            )
        )
    )
}

/**
 * Uses the same URL for the original and the thumbnail, with a fixed id of 1 and a size of 400 by
 * 400.
 */
fun CreateMedia(url: String): Media {
    return Media(
        id = 1,
        filetype = "jpg",
        urls = Urls(
            original = url,
            thumbnail = url
        ),
        height = 400,
        width = 400
    )
}

fun CreateChain(): Chain {
    return Chain(12, "Dummy Chain")
}

/**
 * Builds a collectible, non-redeemable sample campaign through CreateCampaign. It has one sample
 * image, no categories, no parameters, and a period that starts and ends at the current time.
 */
fun dummyCampaign(): Campaign {
    return CreateCampaign(
        CampaignDetails(
            title = "Dummy",
            redeemable = false,
            collectible = true
        ),
        Period(
            Date(),
            Date()
        ),
        mapOf(),
        listOf(
            CreateMedia("https://www.company.example/hs-fs/hubfs/logo.png")
        ),
        listOf()
    )
}
