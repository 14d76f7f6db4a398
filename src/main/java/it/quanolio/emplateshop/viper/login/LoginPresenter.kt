/*
 * Turns view events into the login flow. A login click or keyboard return shows loading, then
 * calls login, saves the session, fetches and saves the user, fetches manageable shops, and routes
 * on the result. Any failure is mapped to a user-facing message and the stored login is cleared.
 * Forgot-password and support clicks are wired straight to routing. The extras must be set before
 * attachView for the signed-out notice to appear.
 */
package it.quanolio.emplateshop.viper.login

import android.os.Bundle
import com.mateuszkoslacz.moviper.base.presenter.BaseRxPresenter
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys.AUTH_ERROR
import it.quanolio.emplateshop.util.retrySubscribe
import it.quanolio.emplateshop.viper.QuanolioShopApp.Companion.resources
import retrofit2.HttpException
import timber.log.Timber

open class LoginPresenter : BaseRxPresenter<LoginContract.View, LoginContract.Interactor, LoginContract.Routing>(),
        ViperPresenter<LoginContract.View> {

    /**
     * Returns null when there is no view, and that null is still passed to addSubscription.
     */
    private fun forgotPasswordClick(view: LoginContract.View?) =
            view?.forgotPasswordClick?.subscribe {
                routing.goToForgotPassword()
            }

    private fun contactSupportClick(view: LoginContract.View?) =
            view?.contactSupportClick?.subscribe {
                routing.goToSupportMail()
            }


    override fun createInteractor() = LoginContract.Module.interactor()

    override fun createRouting() = LoginContract.Module.routing()

    /**
     * This is read only inside attachView, so later assignments have no effect on the signed-out
     * message.
     */
    var extras: Bundle? = null

    override fun attachView(view: LoginContract.View?) {
        super.attachView(view)
        // Comparing with true also covers null extras.
        if (extras?.getBoolean(AUTH_ERROR.name, false) == true) {
            view?.showError(Exception(resources().getString(R.string.error_signed_out)))
        }
        addSubscription(
                view?.let {
                    it.loginClicks
                            .mergeWith(it.keyboardReturn)
                            .doOnNext {
                                // This runs on the thread that emitted the click, before the
                                // switch to the IO scheduler below.
                                view.showLoading()
                            }
                            .observeOn(Schedulers.io())
                            .flatMapSingle {
                                interactor.performLogin(it)
                            }
                            .flatMapSingle { session ->
                                interactor.run {
                                    saveSession(session)
                                    getMe()
                                }
                            }
                            .map {
                                // The map yields Unit. Only the save side effect matters, and the
                                // next step ignores the value.
                                interactor.saveShopUser(it)
                            }
                            .flatMapSingle {
                                interactor.getAllPossibleShopsToManage()
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .retrySubscribe(
                                    onNext = { shops ->
                                        if (shops.size > 1) {
                                            routing.goToShopSelector(shopList = shops)
                                        } else {
                                            if (shops.isNotEmpty())
                                                interactor.saveShop(shops.first())
                                            routing.goToMain()
                                        }
                                        routing.finish()
                                    },
                                    onError = { throwable ->
                                        Timber.e(throwable, "error while logging in")
                                        val realException = if (throwable is HttpException) {
                                            if (throwable.isClientException())
                                                Exception(resources().getString(R.string.error_invalid_credentials))
                                            else
                                                Exception(resources().getString(R.string.error_server_try_again))
                                        } else {
                                            Exception(resources().getString(R.string.error_unknown))
                                        }
                                        interactor.clearLogin()
                                        view.showError(realException)
                                    }
                            )
                }
        )
        addSubscription(forgotPasswordClick(view))
        addSubscription(contactSupportClick(view))
    }
}

/**
 * Both bounds are inclusive: 400 and 499 return true, 500 returns false.
 */
fun HttpException.isClientException(): Boolean = code() in 400..499

private fun HttpException.isServerException(): Boolean = code() in 500..599
