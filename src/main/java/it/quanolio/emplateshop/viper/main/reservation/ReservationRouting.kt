/*
 * Opens the reservation details screen for a clicked reservation, passing the reservation's id and
 * guest full name as intent extras keyed by the IntentKeys names.
 */
package it.quanolio.emplateshop.viper.main.reservation

import android.app.Activity

import androidx.fragment.app.Fragment

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.viper.main.reservation.details.ReservationDetailsActivity

import org.jetbrains.anko.intentFor

class ReservationRouting : BaseRxRouting<Activity>(), ReservationContract.Routing {
    override fun goToConversationsDetailsActivity(reservation: Reservation,
                                                  fragment: Fragment) {
        // Started through the fragment, so the result with request code 1 goes back to that
        // fragment; the intent itself is built from the routing's related context.
        fragment.startActivityForResult(getRelatedContext()?.let {
            it.intentFor<ReservationDetailsActivity>(
                    IntentKeys.CONVERSATION_ID.name to reservation.id,
                    IntentKeys.CONVERSATION_GUEST_NAME.name to reservation.guest_full_name)
        }, 1)
    }
}
