/*
 * Declares the Retrofit endpoints under QuanolioShopApi.BASE_URL for the current shop user,
 * consents, conversations, campaigns and options. Api builds it on the same client as QuanolioApi,
 * so each call carries the same session and X-Shop-Id headers.
 */
package it.quanolio.emplateshop.data.api

import io.reactivex.Single
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.ConsentResponse
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.OptionsRequest
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.data.api.models.ShopUser
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface QuanolioShopApi {
    @GET("me")
    fun getMe(): Single<ShopUser>

    @POST("consents")
    fun postConsent(): Single<ConsentResponse>

    /*
       RESERVATIONS
     */
    @GET("conversations/{type}")
    fun getConversations(
        @Path("type") type: String
    ): Single<List<Reservation>>

    /**
     * Uses the same path shape as getConversations, with a numeric id in place of the type string.
     */
    @GET("conversations/{id}")
    fun getConversationDetails(@Path("id") id: Int): Single<ReservationDetails>

    /*
    CAMPAIGNS
     */
    @GET("campaigns")
    fun getCampaigns(): Single<List<Campaign>>

    @POST("campaigns")
    fun createCampaign(@Body campaign: Campaign): Single<Campaign>

    @PUT("campaigns/{id}")
    fun updateCampaign(@Path("id") id: Int, @Body campaign: Campaign): Single<Campaign>

    @GET("campaigns/unapproved")
    fun getUnapprovedCampaigns(): Single<List<Campaign>>

    @DELETE("campaigns/{id}")
    fun deleteCampaign(@Path("id") id: Int) : Single<Campaign>

    @HTTP(method = "DELETE", path = "options", hasBody = true)
    fun deleteOptions(@Body optionsRequest: OptionsRequest) : Single<OptionsRequest>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and ignore BASE_URL's
     * path, so changing that path leaves this call unaffected.
     */
    @GET("/shop-admin/v6/shops")
    fun getAllPossibleShopsToManage() : Single<List<ManageableShop>>

    companion object {
        // As with QuanolioApi, the value is read only when Api creates the service.
        var BASE_URL = "https://dev.backend.example/shop-admin/v6/"
    }
}
