/*
 * Drives the campaign approval detail screen. It reads the Campaign passed in the launching
 * Intent, loads its images through the interactor, and wires the view's approve, delete and edit
 * streams to interactor calls and routing. All wiring happens in attachView after the base class
 * attaches the view, and each resulting subscription goes to addSubscription. Network calls run on
 * the io scheduler, and results return to the main thread before the view is touched.
 */
package it.quanolio.emplateshop.viper.main.approval.detail

import android.annotation.SuppressLint
import android.content.Intent

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.data.CreatePeriod
import it.quanolio.emplateshop.data.CreateCampaignDetails
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.main.approval.common.deleteSubscription

class ApprovalDetailPresenter(intent: Intent) :
    BaseViperPresenter<ApprovalDetailContract.View, ApprovalDetailContract.Interactor, ApprovalDetailContract.Routing>(),
    ViperPresenter<ApprovalDetailContract.View> {
    /**
     * The !! throws while the presenter is being built if the Intent carries no Campaign under
     * this key.
     */
    private val campaign = intent.getParcelableExtra<Campaign>(IntentKeys.CAMPAIGN.name)!!

    @SuppressLint("RxSubscribeDetector")
    override fun attachView(view: ApprovalDetailContract.View?) {
        super.attachView(view)
        view?.showLoading()
        interactor.getImages(campaign)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .let { subscribeWithNetworkErrorHandling(it, {
                view?.dismissDialogs()
                view?.displayCampaign(it, CreateCampaignDetails(campaign), CreatePeriod(campaign))
            }, {
                // If the image load fails, the campaign is still shown, just with an empty image
                // list.
                view?.dismissDialogs()
                view?.displayCampaign(emptyList(), CreateCampaignDetails(campaign), CreatePeriod(campaign))
            }) }
            .let { addSubscription(it) }
        // Each approve tap first shows the approving state, then switches to io so the request
        // runs off the main thread. flatMapSingle starts one request per tap, and a successful
        // approval closes the screen through routing.
        view?.approveClicks
            ?.doOnNext { view?.showApproving(campaign) }
            ?.observeOn(Schedulers.io())
            ?.flatMapSingle { interactor.approveCampaign(campaign) }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.let { retrySubscribeWithNetworkErrorHandling(it, {
                view?.dismissDialogs()
                routing.finish()
            }, {
                view?.dismissDialogs()
                view?.displayError(it)
            }) }
            .let { addSubscription(it) }
        view?.deleteClicks?.subscribe {
            view?.confirmDeletion(campaign)
        }
            .let { addSubscription(it) }
        view?.editClicks?.subscribe {
            routing.editCampaign(campaign)
        }
            .let { addSubscription(it) }
        // The shared deleteSubscription helper sets up the delete request on the interactor. On
        // success the screen closes, and on failure the error is shown.
        view.deleteSubscription(interactor)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.let { retrySubscribeWithNetworkErrorHandling(it, {
                view?.dismissDialogs()
                routing.finish()
            }, {
                view?.dismissDialogs()
                view?.displayError(it)
            }) }
            .let { addSubscription(it) }
    }

    override fun createInteractor(): ApprovalDetailContract.Interactor = ApprovalDetailInteractor()

    override fun createRouting(): ApprovalDetailContract.Routing = ApprovalDetailRouting()
}
