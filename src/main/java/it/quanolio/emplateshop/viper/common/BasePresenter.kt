package it.quanolio.emplateshop.viper.common

import android.annotation.SuppressLint
import android.content.Intent

import f.a.a0.b
import f.a.l_2
import f.a.u

import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.manager.error.Action
import it.quanolio.emplateshop.data.manager.error.IErrorHandler
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity

import k.b.b.c.a

@SuppressLint("RxSubscribeDetector")
abstract class BasePresenter : a {

    /**
     * This is resolved on the first error, not at construction.
     */
    private val errorHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<IErrorHandler>()
    }

    private fun logout() {
        Auth.logout()
        val intent = Intent(QuanolioShopApp.appContext(), MainActivity::class.java)
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // removes the existing back stack, so no screen from the ended session remains.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        QuanolioShopApp.appContext().startActivity(intent)
    }

    /**
     * On LogOut the caller's onError is never invoked; only on Continue does the throwable reach
     * it. The default callback ignores it.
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

    protected fun <T: Any?> l_2<T>.subscribeWithNetworkErrorHandling(
            onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): b {
        return subscribe({
            onNext.invoke(it)
        }, {
            this@BasePresenter.onError(it, onError)
        })
    }


    protected fun <T: Any?> u<T>.subscribeWithNetworkErrorHandling(
            onNext: (T) -> Unit, onError: (Throwable) -> Unit = {}
    ): b {
        return x({
            onNext.invoke(it)
        }, {
            this@BasePresenter.onError(it, onError)
        })
    }

}
