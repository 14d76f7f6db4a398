/*
 * Declares the pieces of the reservation details screen. View lists the observable user events and
 * the display methods the activity implements, Routing lists the navigation targets, and
 * Interactor lists the data, reply and tracking operations. Module's companion hands out the
 * interactor and routing. It returns the internal override when one is set, and otherwise a new
 * default instance.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ContextHolder
import com.mateuszkoslacz.moviper.iface.view.ViperView

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.data.local.WriteMessageDialogClicked
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.main.reservation.list.MessageAction

/**
 * This specifies the contract between the V, I, P, and R.
 */

interface ReservationDetailsContract {
    class Module {
        companion object {
            // setup with custom classes
            internal var interactor: Interactor? = null
            internal var routing: Routing? = null

            /**
             * When no override is set, every call builds a new ReservationDetailsInteractor, so
             * separate callers do not share one.
             */
            fun interactor(): Interactor {
                return interactor ?: ReservationDetailsInteractor()
            }

            /**
             * Same fallback as interactor(): a new ReservationDetailsRouting per call when no
             * override is set.
             */
            fun routing(): Routing {
                return routing ?: ReservationDetailsRouting()
            }
        }

    }

    interface View: ViperView {
        /**
         * Streams the screen emits; the Int streams carry a conversation id. The activity can emit
         * -1 on onCreate when its intent had no id.
         */
        val uiEvents: Observable<UiEvent>
        val onCreate: Observable<Int>
        val onStart: Observable<Int>
        val onShopInfoIconClicked: Observable<Activity>
        val callIconClicked: Observable<String>
        val onShowWriteMessageDialog: Observable<WriteMessageDialogClicked>
        val openPostAttachmentClicked: Observable<Post>
        val onLoadWhenPushNotificationReceived: Observable<Int>

        /**
         * Writable so the other side of the contract can mark that something changed; the activity
         * then returns RESULT_OK on finish.
         */
        var stateChanged: Boolean


        fun showLoading()
        fun hideLoading()

        fun showLoadingError(error: Throwable)

        /**
         * Narrowed to a non-null Context so implementers must always supply one.
         */
        override fun getContext(): Context
        override fun getArgs(): Bundle?

        fun showShopInfoDialog(guestName: String?, guestPhone: String?)
        fun bindConversationMsgToView(conversationsMessagesModelList: List<ReservationDetails.Message>)
        fun bindGuestNameToView(guestName: String)
        fun bindBottomMsgToView(msgResourceId: Int, guestName: String, emoji: String)
        fun bindBottomReplayButtonsToView(actions: List<MessageAction>)

        fun animateAnswersBar()

        fun finish()

        fun showSending()
        fun hideSending()


    }

    /**
     * Presenter -> Router
     */
    interface Routing: ViperRxRouting<Activity> {
        override fun detach(forced: Boolean)
        override fun attach(view: ContextHolder)
        override fun getRelatedContext(): Activity?
        override fun isContextAttached(): Boolean

        /**
         * Takes a nullable error, so it can be called without a cause.
         */
        fun goToLoginWithError(error: Throwable?)
        fun gotoWebActivity(post: Post)
        fun goToDialerActivity(phone: String)

    }


    /**
     * Presenter -> Interactor
     */

    interface Interactor: ViperRxInteractor {
        override fun detach(forced: Boolean)
        override fun attach()
        /**
         * Loads the full details, messages included, for one conversation id as a single-shot
         * result.
         */
        fun getReservationDetails(id: Int): Single<ReservationDetails>
        fun flagUserReplied()
        fun shouldShowAllAnswers(): Boolean
        fun startScreenTracking()
        fun stopScreenTracking(conversationId: Int)
        /**
         * Sends content under an action string to conversation id and yields the resulting message
         * as a Single.
         */
        fun sendMessage(id: Int, content: String, action: String): Single<ReservationDetails.Message>

    }

}
