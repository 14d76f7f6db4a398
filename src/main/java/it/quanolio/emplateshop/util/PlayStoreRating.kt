/*
 * Decides when to ask the user for a store rating and runs the two-step dialog for it, keeping all
 * state in the app's shared preferences. Three values are shared: the launch date under
 * FIRST_LAUNCH, a shown flag and a crash flag. shouldShowDialog reads all three, so
 * registerFirstLaunch should run before it; without a stored date the check treats the day as
 * today. showStepOne either opens the store listing or moves on to showEmailAsk, which hands off
 * to sendFeedbackMail, and closing the first dialog in any way moves the stored date to now.
 */
package it.quanolio.emplateshop.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.util.Calendar

import org.jetbrains.anko.runOnUiThread

class PlayStoreRating {
    /**
     * Overwrites any earlier FIRST_LAUNCH value with the current time; apply() saves in the
     * background.
     */
    private fun saveFirstLaunchDateInSharedPrefs() =
        QuanolioShopApp.sharedPrefs.edit()
            .putString(PrefKeys.FIRST_LAUNCH.name, Calendar.getInstance().toSDFString())
            .apply()

    /**
     * commit() blocks until the flag is stored, unlike the apply() calls elsewhere, so the lint
     * warning is suppressed; nothing in this class clears the flag, so once set it blocks the
     * dialog from then on.
     */
    @SuppressLint("ApplySharedPref")
    fun hasCrashed() {
        QuanolioShopApp.sharedPrefs.edit()
            .putBoolean(PrefKeys.HAS_CRASHED.name, true)
            .commit()
    }

    /**
     * Called from both dialog buttons; once set, shouldShowDialog returns false on every later
     * call.
     */
    fun hasShown() = QuanolioShopApp.sharedPrefs.edit()
        .putBoolean(PrefKeys.HAS_SHOWN_RATINGS.name, true)
        .apply()

    fun registerFirstLaunch() {
        // Any stored date ends the call, so only the first launch is recorded here; later updates
        // come only from dismissal of the dialog.
        QuanolioShopApp.sharedPrefs.getString(PrefKeys.FIRST_LAUNCH.name, null)?.let {
            return
        }
        saveFirstLaunchDateInSharedPrefs()
    }

    /**
     * True only with no crash, no earlier showing and a stored date on another day; e.g. a date
     * from yesterday with both flags false gives true, while the same date today gives false.
     */
    fun shouldShowDialog(): Boolean {
        val sharedPrefs = QuanolioShopApp.sharedPrefs
        val savedLaunchDate = sharedPrefs.getString(PrefKeys.FIRST_LAUNCH.name, null)
        // No saved date counts as the same day, so the dialog is not shown
        val launchedToday = if (savedLaunchDate == null) {
            true
        } else {
            val today = Calendar.getInstance()
            val lastLaunchDate = savedLaunchDate.getCalendarFromString()
            today.isSameDay(lastLaunchDate)
        }
        val hasShown = sharedPrefs.getBoolean(PrefKeys.HAS_SHOWN_RATINGS.name, false)
        val hasCrashed = sharedPrefs.getBoolean(PrefKeys.HAS_CRASHED.name, false)
        return !(hasCrashed || hasShown || launchedToday)
    }

    fun showStepOne(context: Context) {
        val decorator: AlertDialog.Builder.() -> Unit = {
            setTitle(R.string.feedback_dialog_title)
                .setMessage(R.string.feedback_dialog_body)
                .setPositiveButton(R.string.feedback_dialog_positive) { dialog, _ ->
                    hasShown()
                    dialog.dismiss()
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.packageName)
                        )
                    )
                    // Handler() is bound to the thread running the click listener, and the toast
                    // comes 1500 ms later, after the store has been asked to open.
                    Handler().postDelayed({
                        Toast.makeText(
                            context,
                            R.string.google_play_rate_prompt_toast_text,
                            Toast.LENGTH_LONG
                        ).show()
                    }, 1500)
                }
                .setNegativeButton(R.string.feedback_dialog_negative) { dialog, _ ->
                    hasShown()
                    dialog.dismiss()
                    showEmailAsk(context)
                }
                .setOnDismissListener {
                    // Runs after button presses and after a cancel alike; a cancel sets no shown
                    // flag, so the dialog can return on a later day.
                    saveFirstLaunchDateInSharedPrefs()
                }
                .setCancelable(true)
        }
        val dialog = AlertDialog.Builder(context).apply(decorator)
        // runOnUiThread lets callers on other threads show the dialog; the builder only creates it
        // in show().
        context.runOnUiThread {
            dialog.show()
        }
    }

    private fun showEmailAsk(context: Context) {
        val decorator: AlertDialog.Builder.() -> Unit = {
            setTitle(R.string.feedback_mail_title)
                .setMessage(R.string.feedback_mail_body)
                .setPositiveButton(R.string.feedback_mail_send) { dialog, _ ->
                    dialog.dismiss()
                    // Auth.currentUser() may give null, in which case sendFeedbackMail sends to
                    // the default support address.
                    sendFeedbackMail(context, Auth.currentUser())
                }
        }
        val dialog = AlertDialog.Builder(context).apply(decorator)
        context.runOnUiThread {
            dialog.show()
        }
    }
}
