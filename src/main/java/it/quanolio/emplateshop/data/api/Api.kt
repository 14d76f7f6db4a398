package it.quanolio.emplateshop.data.api

import e.h.a.a
import i.a0
import i.f0
import i.x
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.viper.QuanolioShopApp
import java.util.concurrent.TimeUnit
import l.a.a as Logger
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Both service interfaces share one cached client. A new session only reaches requests after
 * rebuildHttpClient replaces the client.
 */
class Api {
    companion object {
        private var emApi: QuanolioApi? = null
        private var emShopApi: QuanolioShopApi? = null
        var client: a0? = null

        private fun okHttpClient(): a0 {
            // The session is read once, here, and every request from this client sends it. A later
            // change to the stored session is not seen until the client is rebuilt.
            val session = Auth.getSession()
            val chuckInterceptor =
                a(QuanolioShopApp.appContext())
                    .apply { a(false) }

            val loggingInterceptor = i.k0.a()
            loggingInterceptor.b(i.k0.a.a_2.HEADERS)

            val clientBuilder = a0.a().apply {
                a(chuckInterceptor)
                a(loggingInterceptor)
                // adds the JSON, auth and shop headers to every request
                a(object : x {
                    override fun intercept(chain: x.a): f0 {
                        // The shop id is read again for every request, so it can change without
                        // rebuilding the client.
                        val shopId = getShopId()
                        val requestBuilder = chain.request().i()
                            .apply {
                                c("Accept", "application/json")
                                c("Content-Type", "application/json")
                                c("X-Auth-Type", "shop_user")
                                c("Authorization", "Bearer $session")
                                // When no shop id is known, the X-Shop-Id header is left out.
                                if (shopId != null)
                                    c("X-Shop-Id", "$shopId")
                            }
                        Logger.a("shop id is $shopId")
                        return chain.d(requestBuilder.a())
                    }
                })
                // The same 30-second value goes to both builder calls.
                val timeout = 30L
                val timeUnit = TimeUnit.SECONDS
                F(timeout, timeUnit)
                G(timeout, timeUnit)
            }
            return clientBuilder.b()
        }

        private fun retrofit(url: String): Retrofit {
            val gson = e.c.c.g_2()
                    .apply {
                        e("yyyy-MM-dd'T'HH:mm:ssZ")
                        d()
                        c()
                        f()
                    }.b()

            return Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client!!)
                    .build()
        }

        /**
         * Created on first use and cached until rebuildHttpClient clears it.
         */
        fun getQuanolioApi(): QuanolioApi {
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

        /**
         * The cached interfaces are dropped so the next getter builds them on the new client,
         * which carries the session read now.
         */
        fun rebuildHttpClient() {
            emApi = null
            emShopApi = null
            client = okHttpClient()
        }

        /**
         * -1 in preferences means no stored shop id, so the stored user's shop is used instead.
         * The result is null when neither exists.
         */
        internal fun getShopId(): Int? {
            var shopId = QuanolioShopApp.sharedPrefs.getInt(PrefKeys.SHOP_ID.name, -1)
            if (shopId != -1) return shopId
            return Auth.currentUser()?.shop?.id
        }
    }
}
