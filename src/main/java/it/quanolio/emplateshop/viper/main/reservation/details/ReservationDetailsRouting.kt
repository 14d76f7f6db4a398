/*
 * Turns navigation requests into Android activity launches from the attached Activity: the phone
 * dialer with a number, the login screen flagged with an auth error, and a web screen for a post.
 * Each launch is skipped while no Activity is attached.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting
import org.jetbrains.anko.intentFor

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.reservation.QuanolioWebActivity

class ReservationDetailsRouting : BaseRxRouting<Activity>(), ReservationDetailsContract.Routing {

    override fun goToDialerActivity(phone: String) {
        // ACTION_DIAL opens the dialer with the tel: number filled in but does not place the call.
        relatedContext?.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    }

    override fun goToLoginWithError(error: Throwable?) {
        relatedContext?.startActivity(
            relatedContext?.let {
                it.intentFor<LoginActivity>(
                    IntentKeys.AUTH_ERROR.name to true
                )
            }
        )
        // Finishing after the launch drops this screen from the back stack behind login.
        relatedContext?.finish()
    }

    override fun gotoWebActivity(post: Post){
        relatedContext?.startActivity(
            relatedContext?.let {
                // The post name becomes the screen title and the post url the page to load.
                it.intentFor<QuanolioWebActivity>(
                    IntentKeys.WEB_ACTIVITY_TITLE_RES_TAG.name to post.name,
                    IntentKeys.WEB_ACTIVITY_URL_TAG.name to post.url
                )
            }
        )
    }


}
