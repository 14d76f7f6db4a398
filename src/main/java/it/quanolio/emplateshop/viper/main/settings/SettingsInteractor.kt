/*
 * Supplies the settings screen with its data and side effects: the current user, reminder
 * settings, the shop to manage, the click-and-collect flag and localized strings. It forwards
 * click events to the event log manager and times the screen with the time tracker. Its
 * dependencies are injected lazily through Koin. Call startScreenTracking before
 * stopScreenTracking, because stop logs whatever duration the tracker measured since it was
 * started.
 */
package it.quanolio.emplateshop.viper.main.settings

import androidx.core.content.edit
import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor
import io.reactivex.Single
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.time.tracker.ITimeTracker
import it.quanolio.emplateshop.data.ClickAndCollect
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.data.local.settings.Reminders
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.common.IResourceProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class SettingsInteractor : BaseRxInteractor(),
    SettingsContract.Interactor, KoinComponent {

    private val eventLogManager: EventLogManager by inject()

    private val timeTracker: ITimeTracker by inject()

    private val resourceProvider: IResourceProvider by inject()

    override val allPossibleShopsToManage: Single<List<ManageableShop>> get() =
        Api.quanolioShopApi.getAllPossibleShopsToManage()

    override val currentUser: ShopUser? get() {
        return Auth.currentUser()
    }

    override val reminderSettings: ReminderSettings get() {
        return Reminders.getReminders()
    }

    /**
     * The saved preference wins, and -1 marks it as unset; with nothing saved and a user whose
     * shop id is 7 this returns 7, and with no user it returns -1.
     */
    override val shopId: Int get() {
        val savedShopId = QuanolioShopApp.sharedPrefs.getInt(PrefKeys.SHOP_ID.name, -1)
        return if (savedShopId == -1) {
            Auth.currentUser()?.shop?.id ?: -1
        } else {
            savedShopId
        }
    }

    override fun getString(id: Int): String = resourceProvider.getString(id)

    override val isCncEnabled get() = ClickAndCollect.isEnabled()

    override fun logClickedCreatePrize() {
        eventLogManager.logClickedCreatePrize()
    }

    override fun logClickedLogOut() {
        eventLogManager.logClickedLogOut()
    }

    override fun logContactSupportClicked() {
        eventLogManager.logContactSupportClicked()
    }

    // Flushes pending event logs, then signs out on the server and locally
    override fun logout(): Single<Unit> {
        // doOnEvent fires on both success and error of sendLogs, so the server logout is tried
        // even when sending fails. Its inner Single is subscribed on its own and its errors are
        // swallowed. The returned Single therefore does not wait for the server or for
        // Auth.logout, and an error from sendLogs still reaches the caller.
        return eventLogManager.sendLogs()
            .doOnEvent { _, _ ->
                Api.quanolioApi.logout().doOnEvent { _, _ -> Auth.logout() }
                    .subscribe({ }, { })
            }
            .map { Unit }
    }

    override fun saveUser(shopUser: ShopUser) {
        Auth.setUser(shopUser)
    }

    override fun setHasMoreShopsToManage(hasMoreShopsToManage: Boolean) {
        // The androidx edit extension defaults to apply rather than commit, so the flag is written
        // asynchronously.
        QuanolioShopApp.sharedPrefs.edit {
            putBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, hasMoreShopsToManage)
        }
    }

    override fun startScreenTracking() {
        Timber.d("Starting screen tracking")
        timeTracker.startTrackingTime()
    }

    /**
     * The measured duration goes to the log under the given screen name, so each start needs a
     * matching stop to produce one screen event.
     */
    override fun stopScreenTracking(screenName: ScreenName) {
        val trackingTime = timeTracker.stopTrackingTime()
        eventLogManager.logScreenEvent(screenName, trackingTime)
    }
}
