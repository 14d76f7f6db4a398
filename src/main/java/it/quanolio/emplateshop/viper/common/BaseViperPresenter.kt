/*
 * Base presenter whose subscription helpers send stream failures through an injected error handler
 * before any caller code sees them. Each helper, for Observable or Single, as an extension or with
 * the stream as the first argument, wraps the caller's error callback. The handler's Action then
 * decides whether that callback runs or whether the session ends and the app restarts at the main
 * screen. Subclasses supply the interactor and routing.
 */
package it.quanolio.emplateshop.viper.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent

import com.hannesdorfmann.mosby.mvp.MvpView
import com.mateuszkoslacz.moviper.base.presenter.BaseRxPresenter
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.manager.error.Action
import it.quanolio.emplateshop.data.manager.error.IErrorHandler
import it.quanolio.emplateshop.util.retrySubscribe
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@SuppressLint("RxSubscribeDetector")
abstract class BaseViperPresenter
<ViewType : MvpView, InteractorType : ViperRxInteractor, RoutingType : ViperRxRouting<Activity>>
: BaseRxPresenter<ViewType, InteractorType, RoutingType>(), KoinComponent {
    // Koin resolves this lazily on first access, so an IErrorHandler must be registered before any
    // stream fails.
    private val errorHandler: IErrorHandler by inject()

    abstract override fun createInteractor(): InteractorType

    abstract override fun createRouting(): RoutingType

    // Lets the error handler decide whether to log out or pass the error on to the caller.
    protected fun onError(throwable: Throwable, onError: (Throwable) -> Unit = {}) {
        when (errorHandler.onError(throwable)) {
            // The callback defaults to a no-op, so with Continue and no callback the error is
            // silently dropped.
            Action.Continue -> onError(throwable)
            Action.LogOut -> logout()
        }
    }

    // Clears the session and restarts the app at the main screen in a fresh task.
    private fun logout() {
        Auth.logout()
        with(Intent(QuanolioShopApp.appContext(), MainActivity::class.java)) {
            // NEW_TASK is required when starting an activity from the application context, and
            // CLEAR_TASK empties the back stack so Back cannot return to screens of the ended
            // session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            QuanolioShopApp.appContext().startActivity(this)
        }
    }

    // Inside the error lambda, the two-argument call resolves to the class's onError rather than
    // the one-argument parameter, so the handler always sees the failure first.
    protected fun <T> Observable<T>.subscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = subscribe({ onNext(it) }, { onError(it, onError) })

    // Unlike its siblings this is public and requires non-null T; errors go through the same
    // routing via retrySubscribe.
    fun <T : Any> Observable<T>.retrySubscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = retrySubscribe(onNext) { onError(it, onError) }

    protected fun <T> Single<T>.subscribeWithNetworkErrorHandling(
        onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = subscribe({ onNext(it) }, { onError(it, onError) })

    // Forms that take the stream as the first argument.
    @JvmName("subscribeObservableWithNetworkErrorHandling")
    protected fun <T> subscribeWithNetworkErrorHandling(
        stream: Observable<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = stream.subscribeWithNetworkErrorHandling(onNext, onError)

    // Without JvmName this would share a JVM signature with the matching extension above, whose
    // receiver compiles to a first parameter.
    @JvmName("retrySubscribeObservableWithNetworkErrorHandling")
    fun <T : Any> retrySubscribeWithNetworkErrorHandling(
        stream: Observable<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = stream.retrySubscribeWithNetworkErrorHandling(onNext, onError)

    @JvmName("subscribeSingleWithNetworkErrorHandling")
    protected fun <T> subscribeWithNetworkErrorHandling(
        stream: Single<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = stream.subscribeWithNetworkErrorHandling(onNext, onError)
}
