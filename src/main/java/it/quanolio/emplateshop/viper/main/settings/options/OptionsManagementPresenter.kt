/*
 * Links the view's events to the interactor through two Rx chains built in attachView. On each
 * start, the first chain shows progress, reads the cached options on the io scheduler and binds
 * them on the main thread. On each delete, the second chain posts the selected options, refetches
 * and stores the current user, rereads the options, rebinds them and leaves action mode. Errors
 * from both chains reach showError through retrySubscribeWithNetworkErrorHandling.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.viper.common.BaseViperPresenter

class OptionsManagementPresenter : BaseViperPresenter<OptionsManagementContract.View,
        OptionsManagementContract.Interactor,
        OptionsManagementContract.Routing>(),
        ViperPresenter<OptionsManagementContract.View> {

    override fun attachView(view: OptionsManagementContract.View?) {

        super.attachView(view)

        val loadSubscription = view?.onStart
                ?.doOnNext {

                    // Runs on the emitting thread, the main thread from Activity.onStart, before
                    // observeOn moves work to io.
                    view.showProgress()
                }
                ?.observeOn(Schedulers.io())

                ?.map {

                    return@map interactor.getUserOptions()
                }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.let { observable ->

                    retrySubscribeWithNetworkErrorHandling(observable,

                            onNext = {

                                view.bindOptions(it)
                                view.hideProgress()
                            },
                            onError = {

                                view.showError(it)
                            }
                    )
                }

        addSubscription(loadSubscription)

        val updateSubscription = view?.onDeleteClicked
                ?.doOnNext {

                    view.showProgress()
                }
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle {

                    // Because the calls are chained with flatMapSingle, the user is refetched only
                    // after this delete request succeeds.
                    interactor.saveUserOptions(it)
                }
                ?.flatMapSingle {

                    interactor.getMe()
                }
                ?.map {

                    // Must run before getUserOptions, which reads the options from the user stored
                    // in Auth.
                    interactor.saveShopUser(it)
                    return@map interactor.getUserOptions()
                }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.let { observable ->

                    retrySubscribeWithNetworkErrorHandling(observable,

                            onNext = {

                                view.bindOptions(it)
                                view.clearActionMode()
                                view.hideProgress()
                            },
                            onError = {

                                view.showError(it)
                            }
                    )
                }

        addSubscription(updateSubscription)
    }

    override fun createInteractor(): OptionsManagementContract.Interactor =

            OptionsManagementInteractor()

    override fun createRouting(): OptionsManagementContract.Routing = OptionsManagementRouting()
}
