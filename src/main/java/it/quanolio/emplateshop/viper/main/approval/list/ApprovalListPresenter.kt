/*
 * Drives the approval list screen by subscribing to the view's event streams when it attaches.
 * Work for fetching, approving and deleting runs through the interactor on IO threads, and results
 * come back to the view on the main thread. Each stream is handed to addSubscription, and taps to
 * view a campaign go to routing.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import android.annotation.SuppressLint

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.main.approval.common.deleteSubscription

class ApprovalListPresenter :
    BaseViperPresenter<ApprovalListContract.View, ApprovalListContract.Interactor, ApprovalListContract.Routing>(),
    ViperPresenter<ApprovalListContract.View> {


    @SuppressLint("RxSubscribeDetector")
    override fun attachView(view: ApprovalListContract.View?) {
        super.attachView(view)

        // Loading shows before the first onStart emission, so it stays visible until a fetch
        // result or error arrives.
        view?.showLoading()
        // Each onStart emission triggers a fresh fetch; an empty result shows the empty state
        // instead of the list.
        view
            ?.onStart
            ?.observeOn(Schedulers.io())
            ?.flatMapSingle { interactor.fetchUnapprovedCampaigns() }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retrySubscribeWithNetworkErrorHandling(
                { if (it.isNotEmpty()) view.displayList(it) else view.displayEmpty() },
                { view.displayError(it) }
            )
            .let { addSubscription(it) }

        view
            ?.viewClicks
            ?.subscribe { routing.previewCampaign(it) }
            .let { addSubscription(it) }

        // showApproving runs before the switch to IO, so the row is marked before the request
        // starts; on error resetApproving undoes that mark.
        view
            ?.approveClicks
            ?.doOnNext { view.showApproving(it) }
            ?.observeOn(Schedulers.io())
            ?.flatMapSingle { interactor.approveCampaign(it) }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retrySubscribeWithNetworkErrorHandling(
                { view.showApproved(it) },
                { view.displayError(it); view.resetApproving() }
            )
            .let { addSubscription(it) }

        // A delete click only asks for confirmation; the actual removal comes from the stream
        // built below.
        view
            ?.deleteClicks
            ?.subscribe { view.confirmDeletion(it) }
            .let { addSubscription(it) }

        // This line is reached even when view is null, so the helper is called with a nullable
        // view.
        view.deleteSubscription(interactor)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.retrySubscribeWithNetworkErrorHandling(
                { view?.showDeleted(it) },
                { view?.displayError(it); view?.resetDeleting() }
            )
            .let { addSubscription(it) }

    }

    override fun createInteractor(): ApprovalListContract.Interactor = ApprovalListInteractor()

    override fun createRouting(): ApprovalListContract.Routing = ApprovalListRouting()

}
