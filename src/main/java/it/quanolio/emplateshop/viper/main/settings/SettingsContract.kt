/*
 * Defines the settings screen's view, routing and interactor contracts for the Moviper framework.
 * The view exposes user actions as Observable streams and receives display calls. The interactor
 * supplies user, shop and reminder data and logs clicks. Routing leaves the screen for mail,
 * login, shop selection, manage options and reminders. Module hands out implementations, using an
 * assigned instance when one is set.
 */
package it.quanolio.emplateshop.viper.main.settings

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting
import com.mateuszkoslacz.moviper.iface.view.ViperView

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.data.api.models.event.ScreenName
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.settings.ReminderSettings
import it.quanolio.emplateshop.viper.common.event.UiEvent

interface SettingsContract {

    interface View : ViperView {

        /**
         * Emits a Fragment each time the screen resumes.
         */
        val onResume: Observable<Fragment>

        val logOutClicks: Observable<ButtonClick>

        val contactSupportClicks: Observable<ButtonClick>

        val createPrizeClicks: Observable<ButtonClick>

        val manageOptionsClicks: Observable<ButtonClick>

        fun showUserInfo(shopUser: ShopUser)

        fun showReminderText(reminderSettings: ReminderSettings)

        val reminderClicks: Observable<ButtonClick>

        fun showCurrentlyManagedShop(selectedShop: ManageableShop)

        fun setSubtitle(shopName: String?, mall: String?)

        fun displayCncOptions(display: Boolean)

        /**
         * Typed as UiEvent, so SettingsEvents values such as ChooseShopClick fit this stream.
         */
        val uiEvents: Observable<UiEvent>

        override fun getArgs(): Bundle?

        fun showProgress()

        override fun getContext(): Context
    }

    interface Routing : ViperRxRouting<Activity> {

        override fun isContextAttached(): Boolean

        fun goToPrizeMail(user: ShopUser, mail: String)

        fun goToSupportMail(user: ShopUser)

        fun goToLogin()

        fun goToShopSelector()

        fun goToManageOptions()

        fun goToReminders()

    }

    interface Interactor : ViperRxInteractor {
        /**
         * Nullable, so callers must handle the case where no user is stored.
         */
        val currentUser: ShopUser?

        fun getString(id: Int): String

        fun saveUser(user: ShopUser)

        fun logContactSupportClicked()

        fun logClickedCreatePrize()

        fun logClickedLogOut()

        /**
         * The result is delivered only through the Single, which carries no value beyond
         * completion.
         */
        fun logout(): Single<Unit>

        val reminderSettings: ReminderSettings

        /**
         * Each subscriber receives the list once, or an error.
         */
        val allPossibleShopsToManage: Single<List<ManageableShop>>

        val isCncEnabled: Boolean

        fun startScreenTracking()

        fun stopScreenTracking(name: ScreenName)

        val shopId: Int

        fun setHasMoreShopsToManage(hasMoreShopsToManage: Boolean)

    }

    class Module {
        companion object {
            // Injected instances take precedence over the default implementations
            fun interactor(): Interactor {
                // When nothing is assigned, every call builds a new SettingsInteractor, and that
                // instance is not cached.
                return interactor ?: SettingsInteractor()
            }

            fun routing(): Routing {
                return routing ?: SettingsRouting()
            }


            /**
             * Both fields are null by default, and setting either from within the module replaces
             * the matching default.
             */
            internal var routing: Routing? = null
            internal var interactor: Interactor? = null;
        }
    }
}
