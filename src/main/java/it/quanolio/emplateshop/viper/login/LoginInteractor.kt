/*
 * Handles the login screen's data work: it sends the login request, then stores the session, user
 * and chosen shop. Login goes through a private OkHttp client and Retrofit service built here,
 * which add JSON and shop_user headers to every call. The other reads go through
 * Api.getQuanolioShopApi() instead. The client, retrofit and service fields depend on each other
 * and are always built in that order, both at construction and in rebuildClient. The chosen shop
 * is kept in shared preferences as JSON together with its id.
 */
package it.quanolio.emplateshop.viper.login

import androidx.core.content.edit
import com.google.gson.Gson
import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor
import io.reactivex.Single
import it.quanolio.emplateshop.analytics.AnalyticsEvents
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.PrefKeys.MANAGABLE_SHOP
import it.quanolio.emplateshop.data.PrefKeys.SHOP_ID
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.Session
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.local.LoginBundle
import it.quanolio.emplateshop.viper.QuanolioShopApp.Companion.sharedPrefs
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

open class LoginInteractor : BaseRxInteractor(), LoginContract.Interactor, KoinComponent {
    /**
     * Kotlin runs property initializers in declaration order, and retrofit() reads client, so this
     * must stay above retrofit or Retrofit would be handed an uninitialized client.
     */
    private var client = okHttpClient()
    /**
     * Koin resolves this lazily on first use in saveShop, so Koin has to be started before a shop
     * is saved.
     */
    private val gson: Gson by inject()
    private var retrofit = retrofit()
    private var service = retrofit.create(QuanolioApi::class.java)

    private val eventLogManager: EventLogManager by inject()

    /**
     * Only login uses this interactor's own service, so only this call gets the shop_user header
     * set below.
     */
    override fun performLogin(loginBundle: LoginBundle): Single<Session> = service.login(loginBundle)

    /**
     * The interceptor rebuilds each outgoing request. addHeader appends rather than replaces, so a
     * request that already set Content-Type ends up sending both values.
     */
    private fun okHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain: Interceptor.Chain ->
                val request = chain.request().newBuilder()
                        .apply {
                            // add some basic headers
                            addHeader("Content-Type", "application/json")
                            addHeader("Accept", "application/json")
                            addHeader("X-Auth-Type", "shop_user")
                        }.build()
                chain.proceed(request)
            }
            .build()

    private fun retrofit(): Retrofit = Retrofit.Builder()
            .baseUrl(QuanolioApi.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            .build()


    /**
     * This replaces all three fields in the same dependency order as construction. Later
     * performLogin calls pick up the new service, because it is read on each call.
     */
    fun rebuildClient() {
        client = okHttpClient()
        retrofit = retrofit()
        service = retrofit.create(QuanolioApi::class.java)
    }

    override fun saveSession(session: Session) = Auth.newSession(session)

    override fun clearLogin() = Auth.logout()

    override fun getMe() = Api.getQuanolioShopApi().getMe()

    override fun getAllPossibleShopsToManage() = Api.getQuanolioShopApi().getAllPossibleShopsToManage()

    /**
     * The user is stored before the login analytics event fires, so the event is reported only
     * after storing succeeds.
     */
    override fun saveShopUser(shopUser: ShopUser) {
        Auth.setUser(shopUser)
        AnalyticsEvents.loggedIn(shopUser)
    }

    /**
     * The shop is stored twice: as full JSON under MANAGABLE_SHOP and as its bare id under
     * SHOP_ID. The KTX edit block applies asynchronously by default.
     */
    override fun saveShop(shop: ManageableShop) {
        sharedPrefs.edit {
            putString(MANAGABLE_SHOP.name, gson.toJson(shop))
            putInt(SHOP_ID.name, shop.id)
        }
    }
}
