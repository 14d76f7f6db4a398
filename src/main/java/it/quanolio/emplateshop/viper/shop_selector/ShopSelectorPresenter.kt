package it.quanolio.emplateshop.viper.shop_selector

import e.g.a.b.b.a
import f.a.a0.b
import f.a.l_2
import f.a.u
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent

class ShopSelectorPresenter
    : BaseViperPresenter<ShopSelectorContract.View, ShopSelectorContract.Interactor, ShopSelectorContract.Routing>()
    , a<ShopSelectorContract.View> {

    // Read from the interactor on first access, not when the presenter is built.
    private val shopId: ManageableShop by lazy {
        interactor.currentShop
    }

    override fun attachView(view: ShopSelectorContract.View?) {
        super.attachView(view)
        // With no view or no uiEvents stream, no subscriptions are added.
        view?.uiEvents?.let {
            listOf(
                    onCreate(it),
                    shopClicked(it)
            ).forEach {
                addSubscription(it)
            }
        }
    }

    private fun onCreate(uiEvent: l_2<UiEvent>): b {
        val onCreateEvents = uiEvent.ofType(ShopSelectorEvent.OnCreate::class.java)
        // onErrorReturn turns a failure into an Error state and then ends the stream, so OnCreate
        // events after a failure are not handled. The saved flag is true only for two or more
        // shops.
        val states =
                onCreateEvents.flatMapSingle {
                    // Use the shops passed with the event, otherwise load them
                    if (it.manageableShops == null || it.manageableShops.isEmpty()) {
                        // A null list and an empty list both lead here, so an empty result is
                        // shown only when this load also returns none.
                        interactor.getAllPossibleShopsToManage().z(f.a.h0.a.c())
                    } else {
                        u.q(it.manageableShops)
                    }
                }
                .doOnNext { interactor.saveHasMoreShopsToManage(it.size > 1) }
                .map<ShopSelectorState> { ShopSelectorState.DisplayData(it) }
                .onErrorReturn { ShopSelectorState.Error(it) }
                .subscribeOn(f.a.h0.a.c())
                .observeOn(f.a.z.c.a.a())

        return subscribeWithNetworkErrorHandling(states, { view?.setState(it) })
    }

    private fun shopClicked(uiEvent: l_2<UiEvent>): b {

        val shopClickedEvents = uiEvent.ofType(ShopSelectorEvent.ShopClicked::class.java)

        val shopChanges = shopClickedEvents.map { it.manageableShop }
                .doOnNext { interactor.logShopChangedEvent(it.id, it.name) }
                .map { interactor.saveShop(it) }
                .doOnNext {
                    // saveShopUser runs only after getMe succeeds, so this unsubscribes the user
                    // stored before this click.
                    interactor.getShopUser()?.let {
                        interactor.unsubscribeUserFromNotifications(it)
                    }
                }
                .flatMapSingle {
                    interactor
                            .getMe()
                            .r {
                                interactor.saveShopUser(it)
                                interactor.subscribeUserFromNotifications(it)
                                interactor.clearCategories()
                                interactor.clearParameters()
                            }
                            .v {
                                // Restore the previous user subscription and shop
                                interactor.getShopUser()?.let {
                                    interactor.subscribeUserFromNotifications(it)
                                }
                                interactor.saveShop(shopId)
                            }
                }
                .subscribeOn(f.a.h0.a.c())
                .observeOn(f.a.z.c.a.a())

        return subscribeWithNetworkErrorHandling(shopChanges, { routing.goToMain() })
    }

    override fun createInteractor(): ShopSelectorContract.Interactor {
        return ShopSelectorContract.Module.interactor()
    }

    override fun createRouting(): ShopSelectorContract.Routing {
        return ShopSelectorContract.Module.routing()
    }
}
