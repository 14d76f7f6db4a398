/*
 * Drives the reservation details screen. On attach it subscribes to the view's event streams and
 * hands each disposable to addSubscription. Those streams are create, start, push notification,
 * the icon clicks, dialog and attachment requests, and screen tracking. Reservation details load
 * through the interactor on the io scheduler and return to the main thread. From there they go
 * into bindDataToView, which caches them in conversationItem and picks the bottom area from the
 * reservation state. The shop-info dialog, the write-message dialog, submitMsg and
 * checkConversationID all read that cache. Sending a message ends with refreshReservationMessages
 * reloading and rebinding the details.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.app.Activity
import android.view.View

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.reservation.list.MessageAction
import it.quanolio.emplateshop.viper.main.reservation.list.ReservationState

import retrofit2.HttpException

import timber.log.Timber

open class ReservationDetailsPresenter() :
    BaseViperPresenter<ReservationDetailsContract.View, ReservationDetailsContract.Interactor, ReservationDetailsContract.Routing>(),
    ViperPresenter<ReservationDetailsContract.View> {

    /**
     * Last reservation bound by bindDataToView; null until the first successful load.
     */
    private var conversationItem: ReservationDetails? = null

    // Reloads only when the id matches the shown conversation, otherwise keeps the current one
    private fun checkConversationID(id: Int): Single<ReservationDetails> {
        return if (conversationItem?.id != null) {
            if (conversationItem?.id == id) {
                interactor.getReservationDetails(id)
                    .subscribeOn(Schedulers.io())
            } else {
                // A different id emits the cached item without a network call, e.g. cached id 7
                // and push id 9 emit reservation 7 again.
                Single.just(conversationItem)
            }
        } else {
            // Nothing cached yet, so any id is fetched.
            interactor.getReservationDetails(id)
                .subscribeOn(Schedulers.io())
        }
    }

    private fun createStartScreenTrackEvent(uiEvents: Observable<UiEvent>?): Disposable? {
        // Only StartScreenTrackEvent instances from the shared uiEvents stream reach the tracker;
        // a null stream yields a null disposable.
        return uiEvents?.ofType(EventLogEvents.StartScreenTrackEvent::class.java)
            ?.subscribe({
                interactor.startScreenTracking();

            }, {
                Timber.e(it, "An error occurred while starting tracking")
            });
    }

    private fun createStopScreenTrackingEvent(uiEvents: Observable<UiEvent>?): Disposable? {
        // Filters StopScreenTrackEvent and passes its conversationId to the interactor;
        // subscribeOn moves the subscription to the io scheduler.
        return uiEvents?.ofType(ReservationDetailsEvents.StopScreenTrackEvent::class.java)
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({
                interactor.stopScreenTracking(it.conversationId);
            }, {
                Timber.e(it, "An error occurred while stopping screen tracking")
            });
    }

    private fun handleErrors(error: Throwable, view: ReservationDetailsContract.View?) {

        // A 401 response sends the user to login whether or not a view is attached; every other
        // error is shown only when the view is non-null.
        if (error is HttpException && error.code() == 401) {
            routing.goToLoginWithError(error)
        } else if (view != null) {
            view.showLoadingError(error)
        }
    }

    override fun attachView(view: ReservationDetailsContract.View?) {
        super.attachView(view)

        //View onCreated
        val onCreateSubscription: Disposable? = view?.onCreate?.subscribe({
            // The loading indicator shown here is hidden by the onStart result handlers, on
            // success or error.
            view.showLoading()
        }, {
            view.showLoadingError(it)
        })
        // When view is null the disposable is null and is still passed to addSubscription.
        addSubscription(onCreateSubscription)

        //View onStart()
        val onStartSubscription: Disposable? = view?.onStart
            ?.observeOn(Schedulers.io())
            ?.flatMapSingle {
                // Each id emitted by onStart triggers a fresh load on io; the result is moved to
                // the main thread before the view is touched.
                interactor
                    .getReservationDetails(it)
            }?.observeOn(AndroidSchedulers.mainThread())
            ?.let {
                retrySubscribeWithNetworkErrorHandling(
                    it, {
                        view.hideLoading()
                        // bindDataToView caches and shows the details before the guest name is
                        // set.
                        bindDataToView(it)
                        view.bindGuestNameToView(it.guest.full_name)
                    }, {
                        view.hideLoading()
                        handleErrors(it, view)
                    })
            }
        addSubscription(onStartSubscription)

        //When push notification pressed
        val onPushNotificationSubscription =
            view?.onLoadWhenPushNotificationReceived
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle {
                    // Push loads go through checkConversationID, so an id differing from the shown
                    // conversation rebinds the cached item instead of fetching.
                    checkConversationID(it)
                }?.observeOn(AndroidSchedulers.mainThread())
                ?.let {
                    retrySubscribeWithNetworkErrorHandling(
                        it, {
                            // Unlike the onStart path, no loading indicator is hidden here.
                            view.bindGuestNameToView(it.guest.full_name)
                            bindDataToView(it)
                        }, {
                            handleErrors(it, view)
                        })
                }
        addSubscription(onPushNotificationSubscription)

        // Set open call
        val onCallIconClickedSubscription = view?.callIconClicked?.subscribe({
            routing.goToDialerActivity(it)
        }, {
            view.showLoadingError(it)
        })
        addSubscription(onCallIconClickedSubscription)

        // Set on click shop info icon
        val onShopInfoIconclicked = view?.onShopInfoIconClicked
            ?.subscribe({
                // Reads the cached item, so before a load both arguments are null.
                view.showShopInfoDialog(
                    conversationItem?.guest?.full_name,
                    conversationItem?.guest?.phone
                )
            }, {
                view.showLoadingError(it)
            })
        addSubscription(onShopInfoIconclicked)

        // Set on click to see write message dialog
        val onWriteMessageDialogClicked = view?.onShowWriteMessageDialog
            ?.subscribe({
                // The event carries the activity that hosts the dialog and the action chosen by
                // the user.
                showWriteMessageDialog(it.activity, it.selectedAction);
            }, {
                view.showLoadingError(it)
            })
        addSubscription(onWriteMessageDialogClicked)

        // Open post attachment
        val onOpenPostAttachmentClicked = view?.openPostAttachmentClicked
            ?.subscribe({
                openPostAttachment(it)
            }, {
                view.showLoadingError(it)
            })
        addSubscription(onOpenPostAttachmentClicked)


        // this is used to track entering into this screen content
        addSubscription(createStartScreenTrackEvent(view?.uiEvents))
        addSubscription(createStopScreenTrackingEvent(view?.uiEvents))
    }

    private fun openPostAttachment(post: Post) {
        routing.gotoWebActivity(post)
    }

    /**
     * Does nothing until a reservation is cached. The left button only dismisses; the right button
     * dismisses, then submits the typed text with the same action.
     */
    private fun showWriteMessageDialog(activity: Activity, selectedAction: MessageAction) {
        conversationItem?.let {
            val guestFname = it.guest.first_name

            var dialog = ConversationMessageDialog(activity, selectedAction, guestFname)
            dialog.clickDialogButtonListener = object :
                ConversationMessageDialog.OnClickDialogButtonListener {
                override fun onClickLeftButton(v: View) {
                    dialog.dismissDialog()
                }
                override fun onClickRightButton(v: View) {
                    dialog.dismissDialog()
                    submitMsg(dialog.getMsg(), selectedAction)
                }
            }

            dialog.showDialog()
        }
    }

    override fun createInteractor(): ReservationDetailsContract.Interactor {
        // Interactor and routing are built by the contract's Module factory functions.
        return ReservationDetailsContract.Module.interactor()
    }

    override fun createRouting(): ReservationDetailsContract.Routing {
        return ReservationDetailsContract.Module.routing()
    }


    private fun bindDataToView(conversationItem: ReservationDetails) {
        // The cache is updated before any view check, so it stays current even when no view is
        // attached.
        this.conversationItem = conversationItem

        // Null or empty messages leave the screen unchanged, though the item is still cached.
        if (conversationItem.messages != null && !conversationItem.messages.isEmpty()) {

            view?.bindConversationMsgToView(conversationItem.messages)

            // Unresolved states get reply buttons derived from the state; the answers bar animates
            // only when the interactor says all answers should show.
            if (!ReservationState.isResolved(conversationItem.state)) {
                view?.bindBottomReplayButtonsToView(MessageAction.fromState(conversationItem.state))

                if (interactor.shouldShowAllAnswers()) {
                    view?.animateAnswersBar()
                }
            } else {
                // Resolved states each map to a string resource, a name argument and an emoji
                // built by getEmoji.
                if (conversationItem.state == ReservationState.NOT_PICKED_UP.state) {
                    view?.let {
                        it.bindBottomMsgToView(
                            R.string.con_state_not_picked_up,
                            conversationItem.guest.first_name,
                            getEmoji(0x1F44E)
                        )
                    }

                } else if (conversationItem.state == ReservationState.SHOP_DECLINED.state) {
                    // The shop-declined message gets an empty name argument instead of the guest's
                    // first name.
                    view?.let {
                        it.bindBottomMsgToView(
                            R.string.con_state_shop_declined,
                            "",
                            getEmoji(0x1F44E)
                        )
                    }

                } else if (conversationItem.state == ReservationState.GUEST_CANCELED.state) {
                    view?.let {
                        it.bindBottomMsgToView(
                            R.string.con_state_guest_canceled,
                            conversationItem.guest.first_name,
                            getEmoji(0x1F44E)
                        )
                    }

                } else if (conversationItem.state == ReservationState.PICKED_UP.state) {
                    view?.let {
                        it.bindBottomMsgToView(
                            R.string.con_state_picked_up,
                            conversationItem.guest.first_name,
                            getEmoji(0x1F389)
                        )
                    }
                } else {
                    view?.let {
                        // Any other resolved state shows the unknown-state string with empty name
                        // and emoji.
                        it.bindBottomMsgToView(R.string.con_state_unknown, "", "")
                    }
                }
            }
        }
    }

    fun submitMsg(msg: String, action: MessageAction?) {

        // Requires an action and a cached reservation with an id; otherwise it returns without
        // sending or showing anything.
        if (action != null && conversationItem != null && conversationItem?.id != null) {
            // The sending indicator is shown when the send is subscribed, and results are observed
            // on the main thread.
            val reservationSingle = interactor.sendMessage(conversationItem!!.id, msg, action.messageAction)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { submitSubscriber -> view?.showSending() }
                .observeOn(AndroidSchedulers.mainThread())

            addSubscription(
                subscribeWithNetworkErrorHandling(
                    reservationSingle, {

                        // On a non-null result the view is marked as changed, the reservation
                        // reloads and the reply is flagged. A null result does none of these and
                        // leaves the sending indicator shown.
                        if (it != null) {

                            view?.stateChanged = true;

                            conversationItem?.let {
                                val id = it.id
                                // The reload uses the cached id; refreshReservationMessages is
                                // what hides the sending indicator after a successful send.
                                refreshReservationMessages(view, id)
                            }

                            interactor.flagUserReplied()
                        }

                    }, {
                        // On send failure the indicator is hidden and the error goes through
                        // handleErrors, so a 401 leads to login.
                        view?.hideSending()
                        handleErrors(it, view)
                    })
            )
        }
    }

    fun getEmoji(unicode: Int): String {
        // Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair
        // above, so the result can have length 2.
        return String(Character.toChars(unicode))
    }

    /**
     * Takes the view as a parameter. retry(3) resubscribes the whole chain after a failure, so up
     * to four attempts run before an error reaches the handler.
     */
    internal fun refreshReservationMessages(view: ReservationDetailsContract.View?, id: Int) {
        val reservationSingle = interactor.getReservationDetails(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(3)

        addSubscription(
            subscribeWithNetworkErrorHandling(
                reservationSingle, {

                    // Ends the sending indicator started in submitMsg, then rebinds and recaches
                    // the fresh details.
                    view?.hideSending()
                    bindDataToView(it)

                }, {
                    view?.hideSending()
                    handleErrors(it, view)
                })
        )
    }
}
