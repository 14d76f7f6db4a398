/*
 * Turns settings-screen navigation requests into actions on the attached Activity: opening login,
 * options, reminders and the shop selector, or composing support and create-prize mails through
 * utility helpers. Every call goes through the nullable relatedContext, so when no Activity is
 * attached the startActivity calls are skipped by the safe calls. The mail helpers get that
 * nullable context as it is.
 */
package it.quanolio.emplateshop.viper.main.settings

import android.app.Activity
import android.content.Intent
import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting
import it.quanolio.emplateshop.data.api.models.ShopUser
import it.quanolio.emplateshop.util.sendCreatePrizeMail
import it.quanolio.emplateshop.util.sendSupportMail
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.settings.options.OptionsManagementActivity
import it.quanolio.emplateshop.viper.main.settings.reminder.ReminderActivity
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity
import org.jetbrains.anko.intentFor

class SettingsRouting : BaseRxRouting<Activity>(), SettingsContract.Routing {

    override fun goToLogin() {
        // finish only marks the settings Activity as finishing, so it can still start the login
        // screen, which replaces it and leaves it off the back stack.
        relatedContext?.finish()
        relatedContext?.startActivity(relatedContext?.intentFor<LoginActivity>())
    }

    override fun goToManageOptions() {
        relatedContext?.startActivity(relatedContext?.intentFor<OptionsManagementActivity>())
    }

    override fun goToPrizeMail(shopUser: ShopUser, prizeEmail: String) {
        sendCreatePrizeMail(relatedContext, shopUser, prizeEmail)
    }

    override fun goToReminders() {
        relatedContext?.startActivity(relatedContext?.intentFor<ReminderActivity>())
    }

    override fun goToShopSelector() {
        val intent = Intent(relatedContext, ShopSelectorActivity::class.java)
        relatedContext?.startActivity(intent)
    }

    override fun goToSupportMail(shopUser: ShopUser) {
        sendSupportMail(relatedContext, shopUser)
    }
}
