/*
 * Hosts the main screen: a bottom navigation bar swaps fragments into a container, and user
 * actions are exposed as Rx streams through MainContract.View for the presenter built in
 * createPresenter. The retry and consent dialogs push ButtonClick values into PublishSubjects. A
 * local broadcast receiver is registered in onCreate and unregistered in onDestroy, and it emits
 * this activity on onConversationUpdated. Choosing a tab picks a fragment and shows or hides the
 * create button. For the reservations tab it also passes a listener that redraws a count badge on
 * that tab item.
 */
package it.quanolio.emplateshop.viper.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import it.quanolio.emplateshop.R
import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.base.view.fragment.autoinject.passive.ViperAiPassiveFragment
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.util.PlayStoreRating
import it.quanolio.emplateshop.util.Transitions
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.overview.CampaignsFragment
import it.quanolio.emplateshop.viper.main.reservation.ConversationLocalBroadcastManager
import it.quanolio.emplateshop.viper.main.reservation.ReservationFragment
import it.quanolio.emplateshop.viper.main.settings.SettingsFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.alert

class MainActivity : ViperAiPassiveActivity<MainContract.View>(), MainContract.View {

    private var conversationLocalBroadcastManager: ConversationLocalBroadcastManager? = null

    /**
     * A PublishSubject only reaches current subscribers, so a conversation update that arrives
     * before anyone subscribes is lost, not replayed.
     */
    override val onConversationUpdated = PublishSubject.create<Activity>()

    override fun hideProgress() {
        progress_main.gone()
        main_fragment_container.visible()
    }

    override fun showProgress() {
        progress_main.visible()
        main_fragment_container.gone()
    }

    override fun showRetryDialog() {
        // The dialog cannot be cancelled, so the user must press the button. The click is sent as
        // a ButtonClick carrying the create-campaign button id, not the dialog button's id.
        alert(R.string.error_connection_try_again, R.string.error_occurred) {
            isCancelable = false
            positiveButton(android.R.string.yes) { dialog ->
                dialog.dismiss()
                retryClicked.onNext(ButtonClick(R.id.fab_create_campaign))
            }
        }.show()
    }

    override val retryClicked = PublishSubject.create<ButtonClick>()

    override fun showConsentDialog() {
        val eulaAlert = AlertDialog.Builder(context)
                .setTitle(getString(R.string.eula_dialog_title))
                .setMessage(getString(R.string.eula_dialog_message))
                .setPositiveButton(getString(R.string.eula_dialog_read), null)
                .setPositiveButton(getString(R.string.eula_dialog_accept), null)
                .setNeutralButton(getString(R.string.eula_dialog_read), null)
                .setNegativeButton(getString(R.string.eula_dialog_decline), null)
                .setCancelable(false)
                .show()

        // getButton returns the buttons only after show(). A listener set directly on a button
        // replaces the dialog's automatic dismiss, so only accept closes the dialog, while terms
        // and decline leave it open and just emit.
        val positiveButton = eulaAlert.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener({ v ->
            consentAcceptClicked.onNext(ButtonClick(v.id))
            eulaAlert.cancel()
        })


        val neutralButton = eulaAlert.getButton(AlertDialog.BUTTON_NEUTRAL)
        neutralButton.setOnClickListener({ view ->
            consentTermsClicked.onNext(ButtonClick(view.id))
        })

        val negativeButton = eulaAlert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener({ view ->
            consentRefuseClicked.onNext(ButtonClick(view.id))
        })

        // Colours are set here because the buttons exist only once the dialog is shown.
        positiveButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        neutralButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.color_red))
    }

    override val consentAcceptClicked = PublishSubject.create<ButtonClick>()
    override val consentRefuseClicked = PublishSubject.create<ButtonClick>()
    override val consentTermsClicked = PublishSubject.create<ButtonClick>()

    /**
     * Handed to each new ReservationFragment in selectMenuItem, so the fragment can push its
     * open-reservation count to the tab badge.
     */
    override val updateReservationBadgeListener = object : UpdateReservationBadgeListener {
        override fun setNotificationBadge(numberOfOpenedReservation: Int) {
            setReservationItemBadge(numberOfOpenedReservation)
        }
    }

    // Lazy so the button is looked up only after the layout is set
    override val createClicked: Observable<ButtonClick> by lazy {
        RxView.clicks(fab_create_campaign).map {
            ButtonClick(R.id.fab_create_campaign)
        }
    }

    private fun hideCreateCampaignButton() {
        fab_create_campaign.gone()
    }

    private fun selectMenuItem(menuItem: MenuItem): Boolean {
        // The default fragment and the visible button apply to an item id that matches no branch.
        // The when branches below override both for the known tabs.
        var selectedFragment : ViperAiPassiveFragment<*> = CampaignsFragment()
        showCreateCampaignButton()
        when (menuItem.itemId) {
            R.id.tab_campaigns -> {
                showCreateCampaignButton()
                selectedFragment = CampaignsFragment()
            }
            R.id.tab_reservation -> {
                hideCreateCampaignButton()
                val reservationFragment = ReservationFragment()
                reservationFragment.updateReservationBadgeListener = updateReservationBadgeListener
                selectedFragment = reservationFragment
            }
            R.id.tab_settings -> {
                hideCreateCampaignButton()
                selectedFragment = SettingsFragment()
            }
        }

        // A fresh fragment replaces the current one on every selection, including a reselect of
        // the same tab. Returning true tells the navigation view to show the item as selected.
        Transitions.replaceTo(supportFragmentManager, selectedFragment)
        menuItem.isChecked = true
        return true
    }

    private fun showCreateCampaignButton() {
        fab_create_campaign.visible()
    }

    override fun createPresenter(): MainPresenter {
        return MainPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun injectViews() {
        // NASCONDE LA VOCE PRENOTAZIONI SE CLICK AND COLLECT NON è ATTIVO
        if (!ClickAndCollect.isEnabled()) {
            // Removed before the listener is attached, so when click and collect is off the
            // reservations tab is neither shown nor reachable.
            bottom_navigation.getMenu().removeItem(R.id.tab_reservation)
        }

        bottom_navigation.setOnNavigationItemSelectedListener { selectMenuItem(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The anonymous subclass captures this activity, and each received broadcast emits it to
        // subscribers.
        conversationLocalBroadcastManager = object : ConversationLocalBroadcastManager() {
            override fun onMessageReceive(context: Context, intent: Intent) {
                onConversationUpdated.onNext(this@MainActivity)
            }
        }
        conversationLocalBroadcastManager?.registerLocalBroadcastManager(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        conversationLocalBroadcastManager?.unregisterLocalBroadcastManager(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, not only the first one.
        PlayStoreRating().registerFirstLaunch()
    }


    fun setReservationItemBadge(numberOfOpenedReservation: Int) {
        val itemView = bottom_navigation.findViewById<BottomNavigationItemView>(R.id.tab_reservation) as FrameLayout
        // Inflated without attaching (false), so the badge joins the item only when the count is
        // positive.
        val badge = layoutInflater.inflate(R.layout.component_tabbar_badge, itemView, false)

        // Clears a previously added badge, taken as the child at index 2, so repeated calls do not
        // stack badges.
        if (itemView.childCount > 1)
            itemView.removeView(itemView.getChildAt(2))

        // For example, a count of 3 shows "3", while 0 or a negative count leaves the tab with no
        // badge.
        if (numberOfOpenedReservation > 0) {
            val text = numberOfOpenedReservation.toString()
            val notificationsBadgeTextView = badge.findViewById<View>(R.id.notificationsBadgeTextView) as TextView
            notificationsBadgeTextView.text = text

            itemView.addView(badge)
        }

    }
}
