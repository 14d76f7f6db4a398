/*
 * Shared contract for the approval screens. The view exposes a stream of campaigns whose deletion
 * the user confirmed, and it shows progress, errors and a deletion prompt. The interactor approves
 * or deletes a campaign and returns the resulting campaign as a Single.
 */
package it.quanolio.emplateshop.viper.main.approval.common

import com.hannesdorfmann.mosby.mvp.MvpView
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import io.reactivex.Observable
import io.reactivex.Single
import it.quanolio.emplateshop.data.api.models.Campaign

interface BaseContract {

    interface View : MvpView {
        /**
         * Emits a campaign each time the user confirms its deletion; deleteSubscription in
         * Presenter.kt consumes this stream.
         */
        val deleteConfirm: Observable<Campaign>

        fun dismissDialogs()

        fun showDeleting(campaign: Campaign)
        fun showApproving(campaign: Campaign)

        fun displayError(error: Throwable)
        fun confirmDeletion(campaign: Campaign)

    }

    interface Interactor: ViperRxInteractor {
        fun approveCampaign(campaign: Campaign): Single<Campaign>
        fun deleteCampaign(campaign: Campaign): Single<Campaign>
        override fun attach()
        override fun detach(forInstanceStateSaving: Boolean)
    }
}
