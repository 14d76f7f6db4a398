/*
 * Starts the main activity from any given context, with no extras.
 */
package it.quanolio.emplateshop.viper.main

import android.content.Context
import android.content.Intent

class MainStarter {
    fun start(context: Context) {
        context.startActivity(Intent(context, MainActivity::class.java))
    }
}
