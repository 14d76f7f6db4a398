package it.quanolio.emplateshop.viper.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent

import e.d.a.a.c
import e.g.a.a.c.a
import e.g.a.b.a.b

import f.a.l
import f.a.u

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.manager.error.Action
import it.quanolio.emplateshop.data.manager.error.IErrorHandler
import it.quanolio.emplateshop.util.retrySubscribe
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity

import org.koin.core.KoinComponent
import org.koin.core.inject

@SuppressLint("RxSubscribeDetector")
abstract class BaseViperPresenter
<ViewType : c, InteractorType : b, RoutingType : e.g.a.b.c.b<Activity>>
: a<ViewType, InteractorType, RoutingType>(), KoinComponent {
    private val errorHandler: IErrorHandler by inject()

    abstract override fun createInteractor(): InteractorType

    abstract override fun createRouting(): RoutingType

    // Lets the error handler decide whether to log out or pass the error on to the caller.
    protected fun onError(throwable: Throwable, onError: (Throwable) -> Unit = {}) {
        // The caller's onError runs only for Continue; after LogOut it is never called.
        when (errorHandler.onError(throwable)) {
            Action.Continue -> onError(throwable)
            Action.LogOut -> logout()
        }
    }

    // Clears the session and restarts the app at the main screen in a fresh task.
    private fun logout() {
        Auth.logout()
        with(Intent(QuanolioShopApp.appContext(), MainActivity::class.java)) {
            val newTask = Intent.FLAG_ACTIVITY_NEW_TASK
            // Starting from the application context requires NEW_TASK, and CLEAR_TASK only takes
            // effect together with it, dropping every existing activity.
            flags = newTask or Intent.FLAG_ACTIVITY_CLEAR_TASK
            QuanolioShopApp.appContext().startActivity(this)
        }
    }

    // The two-argument onError call resolves to the presenter's handler, not the one-argument
    // parameter, so every error passes through errorHandler first.
    protected fun <T> l<T>.subscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): f.a.a0.b = subscribe({ onNext(it) }, { onError(it, onError) })

    // Same error routing as above, with retries left to retrySubscribe.
    fun <T> l<T>.retrySubscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): f.a.a0.b = retrySubscribe(this, onNext) { onError(it, onError) }

    protected fun <T> u<T>.subscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): f.a.a0.b = x({ onNext(it) }, { onError(it, onError) })
}
