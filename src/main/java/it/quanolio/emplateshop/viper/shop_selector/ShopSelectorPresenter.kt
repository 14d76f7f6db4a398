/*
 * Drives the shop selector screen from the view's UI events. A create event shows the shops,
 * either taken from the event or loaded, or it shows an error state. A shop click saves the chosen
 * shop, moves the notification subscription to the user fetched by getMe, clears cached categories
 * and parameters, and routes to main. If getMe fails, the earlier user subscription and shop are
 * restored.
 */
package it.quanolio.emplateshop.viper.shop_selector

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent

class ShopSelectorPresenter
    : BaseViperPresenter<ShopSelectorContract.View, ShopSelectorContract.Interactor, ShopSelectorContract.Routing>()
    , ViperPresenter<ShopSelectorContract.View> {

    // Lazy, so it is read once, on first access, and that value is kept for the presenter's
    // lifetime; if reading the current shop throws, it stays null and no shop is restored.
    private val previousShop: ManageableShop? by lazy {
        runCatching { interactor.getCurrentShop() }.getOrNull()
    }

    override fun attachView(view: ShopSelectorContract.View?) {
        super.attachView(view)
        view?.uiEvents?.let {
            listOf(
                    onCreate(it),
                    shopClicked(it)
            ).forEach {
                addSubscription(it)
            }
        }
    }

    private fun onCreate(uiEvent: Observable<UiEvent>): Disposable {
        val onCreateEvents = uiEvent.ofType(ShopSelectorEvent.OnCreate::class.java)
        val states =
                onCreateEvents.flatMapSingle {
                    // Use the shops passed with the event, otherwise load them
                    if (it.manageableShops == null || it.manageableShops.isEmpty()) {
                        interactor.getAllPossibleShopsToManage().subscribeOn(Schedulers.io())
                    } else {
                        Single.just(it.manageableShops)
                    }
                }
                .doOnNext { interactor.saveHasMoreShopsToManage(it.size > 1) }
                .map<ShopSelectorState> { ShopSelectorState.DisplayData(it) }
                .onErrorReturn { ShopSelectorState.Error(it) }
                .observeOn(AndroidSchedulers.mainThread())

        return subscribeWithNetworkErrorHandling(states, { view?.setState(it) })
    }

    private fun shopClicked(uiEvent: Observable<UiEvent>): Disposable {

        val shopClickedEvents = uiEvent.ofType(ShopSelectorEvent.ShopClicked::class.java)

        val shopChanges = shopClickedEvents.map { it.manageableShop }
                .doOnNext { interactor.logShopChangedEvent(it.id, it.name) }
                // Reads the previous shop before it is overwritten, so a failed change can restore it.
                .doOnNext { previousShop }
                .map { interactor.saveShop(it) }
                .doOnNext {
                    // The current shop user is unsubscribed before a new one is fetched and saved.
                    interactor.getShopUser()?.let {
                        interactor.unsubscribeUserFromNotifications(it)
                    }
                }
                .flatMapSingle {
                    interactor
                            .getMe()
                            .subscribeOn(Schedulers.io())
                            .map {
                                // Runs only when getMe succeeds: the new user is stored and
                                // subscribed, then cached categories and parameters are cleared.
                                interactor.saveShopUser(it)
                                interactor.subscribeUserFromNotifications(it)
                                interactor.clearCategories()
                                interactor.clearParameters()
                            }
                            .onErrorReturn {
                                // Restore the previous user subscription and shop
                                interactor.getShopUser()?.let {
                                    interactor.subscribeUserFromNotifications(it)
                                }
                                previousShop?.let { interactor.saveShop(it) }
                            }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // The restore path also emits, so a failed getMe still routes to the main screen.
        return subscribeWithNetworkErrorHandling(shopChanges, { routing.goToMain() })
    }

    override fun createInteractor(): ShopSelectorContract.Interactor {
        return ShopSelectorContract.Module.interactor()
    }

    override fun createRouting(): ShopSelectorContract.Routing {
        return ShopSelectorContract.Module.routing()
    }
}
