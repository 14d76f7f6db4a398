/*
 * Builds and caches the two Retrofit services for the app's backends, which share one OkHttpClient
 * held in the companion. Whichever getter runs first creates that client. Its header interceptor
 * captures the session when the client is built, but looks up the shop id again on every request.
 * So whenever the stored session changes, rebuildHttpClient must run to drop both cached services.
 */
package it.quanolio.emplateshop.data.api

import com.google.gson.GsonBuilder
import com.readystatesoftware.chuck.ChuckInterceptor
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class Api {
    companion object {
        private var emApi: QuanolioApi? = null
        private var emShopApi: QuanolioShopApi? = null
        var client: OkHttpClient? = null

        private fun okHttpClient(): OkHttpClient {
            // Read once here, so requests keep sending this value until the client is rebuilt.
            val session = Auth.getSession()
            val chuckInterceptor =
                ChuckInterceptor(QuanolioShopApp.appContext())
                    .apply { showNotification(false) }

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS

            val clientBuilder = OkHttpClient.Builder().apply {
                // Application interceptors run in the order added, so Chuck and the logger see
                // each request before the header interceptor below adds its headers.
                addInterceptor(chuckInterceptor)
                addInterceptor(loggingInterceptor)
                // adds the JSON, auth and shop headers to every request
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val shopId = getShopId()
                        val requestBuilder = chain.request().newBuilder()
                            .apply {
                                header("Accept", "application/json")
                                header("Content-Type", "application/json")
                                header("X-Auth-Type", "shop_user")
                                header("Authorization", "Bearer $session")
                                // With no shop id from prefs or from the stored user, the header
                                // is left out rather than sent empty.
                                if (shopId != null)
                                    header("X-Shop-Id", "$shopId")
                            }
                        Timber.d("shop id is $shopId")
                        return chain.proceed(requestBuilder.build())
                    }
                })
                // The same 30-second value goes to the read and the write timeout.
                val timeout = 30L
                val timeUnit = TimeUnit.SECONDS
                readTimeout(timeout, timeUnit)
                writeTimeout(timeout, timeUnit)
            }
            return clientBuilder.build()
        }

        private fun retrofit(url: String): Retrofit {
            val gson = GsonBuilder()
                    .apply {
                        // Dates carry a numeric zone offset such as +0100, and serializeNulls
                        // writes null fields as JSON null instead of dropping them.
                        setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                        serializeNulls()
                        enableComplexMapKeySerialization()
                        setLenient()
                    }.create()

            // Needs client to be set already; both getters assign it before calling this.
            return Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client!!)
                    .build()
        }

        fun getQuanolioApi(): QuanolioApi {
            // A client that already exists, perhaps built by the other getter, is reused, so both
            // services share it.
            if(emApi == null) {
                if (client == null)
                    client = okHttpClient()
                emApi = retrofit(QuanolioApi.BASE_URL).create(QuanolioApi::class.java)
            }
            return emApi!!
        }

        fun getQuanolioShopApi(): QuanolioShopApi {
            if (emShopApi == null) {
                if (client == null)
                    client = okHttpClient()
                emShopApi = retrofit(QuanolioShopApi.BASE_URL).create(QuanolioShopApi::class.java)
            }
            return emShopApi!!
        }

        // Property forms of the two getters, for callers that read Api.quanolioApi.
        val quanolioApi: QuanolioApi
            /**
             * The explicit JVM name is needed because the default getter name would clash with
             * getQuanolioApi() above.
             */
            @JvmName("quanolioApiProp") get() = getQuanolioApi()

        val quanolioShopApi: QuanolioShopApi
            @JvmName("quanolioShopApiProp") get() = getQuanolioShopApi()

        fun rebuildHttpClient() {
            emApi = null
            emShopApi = null
            // The services are not recreated here; the next getter call creates them on this
            // client.
            client = okHttpClient()
        }

        internal fun getShopId(): Int? {
            // -1 stands for no stored shop id. Only then does the stored user's shop id apply, and
            // a missing user or shop gives null.
            var shopId = QuanolioShopApp.sharedPrefs.getInt(PrefKeys.SHOP_ID.name, -1)
            if (shopId != -1) return shopId
            return Auth.currentUser()?.shop?.id
        }
    }
}
