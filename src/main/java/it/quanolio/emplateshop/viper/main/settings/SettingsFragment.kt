/*
 * Settings screen of a passive VIPER view: the presenter made by createPresenter reacts to the
 * click streams and the two subjects, and calls back into the display methods to fill in shop,
 * user, reminder and subtitle text. onViewCreated pushes start-screen-tracking and view-created
 * events into uiEvents, then routes choose-shop clicks into the same subject. onDestroyView sends
 * the stop-tracking event. A dialog opened by showProgress stays open until showUserInfo dismisses
 * it.
 */
package it.quanolio.emplateshop.viper.main.settings

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import com.jakewharton.rxbinding2.view.RxView
import com.mateuszkoslacz.moviper.base.view.fragment.autoinject.passive.ViperAiPassiveFragment
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.viper.common.event.LifecycleEvents
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents

import org.jetbrains.anko.indeterminateProgressDialog

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : ViperAiPassiveFragment<SettingsContract.View>(), SettingsContract.View {

    // Emits the fragment itself on every resume, after super.onResume has run; as a PublishSubject
    // it replays nothing to late subscribers.
    override val onResume: PublishSubject<Fragment> = PublishSubject.create()
    // Carries screen tracking, lifecycle and choose-shop events; a subscriber only receives events
    // emitted after it subscribes.
    override val uiEvents: PublishSubject<UiEvent> = PublishSubject.create()
    // Built on each access from the current view, so it must not be read before the layout is
    // inflated; each of these click streams tags its clicks with the clicked view's id.
    override val contactSupportClicks : Observable<ButtonClick> get() =
        RxView.clicks(contact_support)
            .map { ButtonClick(R.id.contact_support) }
    override val createPrizeClicks : Observable<ButtonClick> get() =
        RxView.clicks(create_prize)
            .map { ButtonClick(R.id.create_prize) }
    override val reminderClicks : Observable<ButtonClick> get() =
        RxView.clicks(reminders_wrapper)
            .map { ButtonClick(R.id.reminders_wrapper) }
    override val manageOptionsClicks : Observable<ButtonClick> get() =
        RxView.clicks(manage_parameter_options)
            .map { ButtonClick(R.id.manage_parameter_options) }
    override val logOutClicks : Observable<ButtonClick> get() =
        RxView.clicks(log_out)
            .map { ButtonClick(R.id.log_out) }

    override fun getLayoutId(): Int = R.layout.fragment_settings

    override fun createPresenter(): ViperPresenter<SettingsContract.View> = SettingsPresenter()

    // GONE rather than INVISIBLE, so a hidden container takes no layout space.
    override fun displayCncOptions(shouldShow: Boolean) {
        if(shouldShow) cnc_container.visibility = View.VISIBLE
        else cnc_container.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Sent before super.onDestroyView, so it comes before the base class's own teardown.
        uiEvents.onNext(EventLogEvents.StopScreenTrackEvent(ScreenName.SETTINGS))
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        onResume.onNext(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        uiEvents.onNext(EventLogEvents.StartScreenTrackEvent)
        uiEvents.onNext(LifecycleEvents.OnViewCreated)
        // Every click maps to the same ChooseShopClick object, so subscribers see no per-click
        // data.
        RxView.clicks(chose_shop_to_manage).map { SettingsEvents.ChooseShopClick }.subscribe(uiEvents)
        setTitleAndSubtitle()
    }

    private fun setTitleAndSubtitle() {
        // Expanded and collapsed toolbar titles both get the same string.
        expanded_title.text = resources.getString(R.string.settings)
        toolbar_title.text = resources.getString(R.string.settings)
    }

    // For shopName "Shop" and mallName "Mall" the subtitle reads "Shop / Mall" with the slash in
    // the accent colour; a null shopName leaves "/ Mall".
    override fun setSubtitle(shopName: String?, mallName: String?) {
        val orangeSlash = createOrangeSlash()
        expanded_subtitle.text = if(shopName == null) null else shopName + " "
        expanded_subtitle.append(orangeSlash)
        expanded_subtitle.append(mallName)
        expanded_subtitle.visibility = View.VISIBLE
    }

    private fun createOrangeSlash(): SpannableString {
        val span = SpannableString("/ ")
        // The span covers both characters, slash and trailing space; EXCLUSIVE_EXCLUSIVE keeps
        // text appended after it out of the colour.
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    override fun showCurrentlyManagedShop(shop: ManageableShop){
        shop_name.text = shop.name
        // The choose-shop row becomes visible only once a managed shop has been shown.
        chose_shop_to_manage.visibility = View.VISIBLE
    }

    private var progressDialog: ProgressDialog? = null
    override fun showProgress() {
        // With no attached activity nothing is shown and the field becomes null.
        progressDialog = activity?.indeterminateProgressDialog(R.string.saving)
    }
    private fun dismissDialog(){ progressDialog?.dismiss() }


    private var currentSettings: ReminderSettings? = null

    override fun showReminderText(reminderSettings: ReminderSettings) {
        // The most recent settings passed in are kept here.
        currentSettings = reminderSettings
        reminders_description.text = reminderSettings.fullString(context)
    }

    override fun showUserInfo(shopUser: ShopUser) {
        // The arrival of user info is what ends the saving dialog opened by showProgress.
        dismissDialog()
        user_mall.text = shopUser.shop.organization.name
        user_shop.text = shopUser.shop.name
        user_email.text = shopUser.email
        // The format string receives totalFollowers first, then activeFollowers.
        followers_active.text = String.format(
            getString(R.string.total_active_followers),
            shopUser.shop.totalFollowers,
            shopUser.shop.activeFollowers
        )

    }
}
