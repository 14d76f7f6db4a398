/*
 * Serves as the base for presenters that subscribe to RxJava streams and send every stream error
 * through the IErrorHandler taken from Koin. The Action the handler returns decides the outcome.
 * LogOut clears auth and restarts MainActivity as a fresh task, while Continue passes the error to
 * the caller's callback. The extension forms and the stream-first forms for Observable and Single
 * all end in the same onError path.
 */
package it.quanolio.emplateshop.viper.common

import android.annotation.SuppressLint
import android.content.Intent

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.manager.error.Action
import it.quanolio.emplateshop.data.manager.error.IErrorHandler
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity

import org.koin.core.component.KoinComponent

@SuppressLint("RxSubscribeDetector")
abstract class BasePresenter : KoinComponent {

    private val errorHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<IErrorHandler>()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
     * rather than an activity. CLEAR_TASK drops the existing back stack so the user lands on a
     * fresh MainActivity.
     */
    private fun logout() {
        Auth.logout()
        val intent = Intent(QuanolioShopApp.appContext(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        QuanolioShopApp.appContext().startActivity(intent)
    }

    /**
     * On LogOut the caller's callback is not invoked, and when no callback is given it does
     * nothing.
     */
    protected fun onError(throwable: Throwable, onError: (throwable: Throwable) -> Unit = {}) {
        errorHandler.onError(throwable).also {
            when(it) {
                Action.LogOut -> {
                    logout()
                }
                Action.Continue -> {
                    onError(throwable)
                }
            }
        }
    }

    protected fun <T: Any?> Observable<T>.subscribeWithNetworkErrorHandling(
            onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable {
        // Supplying an error consumer keeps stream errors out of RxJava's global error handler.
        // The qualified call is needed because the onError parameter shadows the member function.
        return subscribe({
            onNext.invoke(it)
        }, {
            this@BasePresenter.onError(it, onError)
        })
    }


    protected fun <T: Any?> Single<T>.subscribeWithNetworkErrorHandling(
            onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable {
        return subscribe({
            onNext.invoke(it)
        }, {
            this@BasePresenter.onError(it, onError)
        })
    }

    // Forms that take the stream as the first argument.
    @JvmName("subscribeObservableWithNetworkErrorHandling")
    protected fun <T: Any?> subscribeWithNetworkErrorHandling(
            stream: Observable<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = stream.subscribeWithNetworkErrorHandling(onNext, onError)

    /**
     * The JvmName annotations keep these stream-first overloads from clashing with the extension
     * forms above, which compile to the same JVM signature.
     */
    @JvmName("subscribeSingleWithNetworkErrorHandling")
    protected fun <T: Any?> subscribeWithNetworkErrorHandling(
            stream: Single<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): Disposable = stream.subscribeWithNetworkErrorHandling(onNext, onError)

}
