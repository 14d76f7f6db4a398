package it.quanolio.emplateshop

import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.local.LoginBundle
import it.quanolio.emplateshop.viper.login.LoginInteractor
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLooper
import server.StubServer

/** Starts the server stand-in in-process on a free port and points the app's two APIs at it. */
fun startServer(): StubServer {
    val server = StubServer.start(0)
    QuanolioApi.BASE_URL = "http://localhost:${server.port()}/v9/"
    QuanolioShopApi.BASE_URL = "http://localhost:${server.port()}/shop-admin/v6/"
    Api.rebuildHttpClient()
    return server
}

/** A test against the server stand-in: starts it before, and after stops Koin (the app starts it anew each test) and the server. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
    override fun before() { server = startServer() }
    override fun after() { stopKoin(); server.stop() }
}

/** Signs in as the login screen does (session, shop, user), through the app's LoginInteractor. */
fun signIn(email: String = "owner@shop.test", password: String = "secret123", shopIndex: Int = 0) {
    val interactor = LoginInteractor()
    interactor.saveSession(interactor.performLogin(LoginBundle(email, password)).blockingGet())
    interactor.saveShop(interactor.getAllPossibleShopsToManage().blockingGet()[shopIndex])
    interactor.saveShopUser(interactor.getMe().blockingGet())
}

/** Runs the main looper until [done] holds: the app's network calls answer on Rx's io threads. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
