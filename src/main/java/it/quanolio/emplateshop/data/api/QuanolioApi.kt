/*
 * Declares the Retrofit endpoints under QuanolioApi.BASE_URL for sessions, messages, shop updates,
 * media, post categories and events. Api creates the implementation, so every call carries the
 * JSON, auth and shop headers. Each method returns a cold RxJava stream that sends its request
 * only when subscribed.
 */
package it.quanolio.emplateshop.data.api

import io.reactivex.Observable
import io.reactivex.Single
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.MessagePostRequestBody
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.RequestShop
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.Shop
import it.quanolio.emplateshop.data.api.models.SignedOutResponse
import it.quanolio.emplateshop.data.api.models.event.Event
import it.quanolio.emplateshop.data.api.models.event.EventQueuedResponse
import it.quanolio.emplateshop.data.api.models.input.MigrateBundle
import it.quanolio.emplateshop.data.local.LoginBundle
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface QuanolioApi {
    @POST("sessions/migrate")
    fun migrateToSession (@Body migrateBundle: MigrateBundle) : Single<Session>

    @POST("messages")
    fun messagePost(@Body requestBody: MessagePostRequestBody): Single<ReservationDetails.Message>

    @PUT("shops/{id}")
    fun updateShop(@Path("id") id: Int, @Body shop: RequestShop): Single<Shop>

    /**
     * Sends the description and the file as separate multipart parts; unlike the other calls it is
     * typed as an Observable.
     */
    @Multipart
    @POST("media")
    fun upload(@Part("description") description: RequestBody, @Part file: MultipartBody.Part): Observable<Media>

    @GET("media/{id}")
    fun getMedia(@Path("id") mediaId: Int): Single<Media>

    @GET("postcategories")
    fun getCategories(): Single<ArrayList<PostCategory>>

    @POST("sessions")
    fun login(@Body loginBundle: LoginBundle): Single<Session>

    @POST("sessions/logout")
    fun logout(): Single<SignedOutResponse>

    /**
     * The whole batch goes out as a single JSON array body.
     */
    @POST("events")
    fun postEvents(@Body events: List<Event>): Single<EventQueuedResponse>

    companion object {
        // Read only when Api creates the service, so a change takes effect after
        // Api.rebuildHttpClient and the next getter call.
        var BASE_URL: String = "https://dev.backend.example/v9/"
    }
}
