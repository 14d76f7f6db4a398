/*
 * Supplies the reservation details screen with its data and side effects: fetching a conversation,
 * posting replies, remembering whether the user has replied, and timing the screen. Screen timing
 * expects startScreenTracking before stopScreenTracking, which reads the elapsed time from the
 * injected tracker and logs it against the conversation id.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor
import io.reactivex.Single
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.api.models.MessagePostRequestBody
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ReservationDetailsInteractor : BaseRxInteractor(), ReservationDetailsContract.Interactor, KoinComponent {
    /**
     * Public and reassignable, and getReservationDetails reads it at call time, so a replacement
     * instance applies to the next fetch.
     */
    var quanolioShopApi: QuanolioShopApi = Api.quanolioShopApi
    private var quanolioApi: QuanolioApi = Api.quanolioApi

    private val eventLogManager: EventLogManager by inject()
    private val timeTracker: ITimeTracker by inject()


    /**
     * All answers are offered only until the reply flag set through flagUserReplied is stored in
     * ClickAndCollect.
     */
    override fun shouldShowAllAnswers(): Boolean = !ClickAndCollect.userHasReplied()

    override fun flagUserReplied() = ClickAndCollect.flagUserReplied()

    override fun getReservationDetails(id: Int): Single<ReservationDetails> =
        quanolioShopApi.getConversationDetails(id)

    /**
     * Replies go through quanolioApi, while the conversation details come from quanolioShopApi.
     */
    override fun sendMessage(id: Int, content: String, action: String): Single<ReservationDetails.Message> =
        quanolioApi.messagePost(
            MessagePostRequestBody(
                conversation_id = id,
                content = content,
                action = action
            )
        )


    override fun startScreenTracking() = timeTracker.startTrackingTime()

    /**
     * The elapsed time is logged together with the conversation id, so the same tracker must have
     * been started first.
     */
    override fun stopScreenTracking(conversationId: Int) {
        val time = timeTracker.stopTrackingTime()
        eventLogManager.logConversationEvent(time, conversationId)
    }
}
