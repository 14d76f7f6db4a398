/*
 * Wires a view's delete confirmations to the interactor: each confirmed campaign first shows a
 * deleting dialog and is then deleted on the io scheduler.
 */
package it.quanolio.emplateshop.viper.main.approval.common

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import it.quanolio.emplateshop.data.api.models.Campaign

/**
 * Returns null when the receiver view is null. The dialog step runs before observeOn, so it stays
 * on the thread that emitted the confirmation, while the delete request runs on io.
 */
fun BaseContract.View?.deleteSubscription(interactor: BaseContract.Interactor): Observable<Campaign>? = this?.deleteConfirm
        ?.doOnNext { this.showDeleting(it) }
        ?.observeOn(Schedulers.io())
        ?.flatMapSingle(interactor::deleteCampaign)
