/*
 * Sets up the process-wide application object. It stores itself in a static reference that the
 * companion accessors hand out as context, resources and default preferences. onCreate then runs
 * the startup sequence: it loads the image library, sets both API base URLs from string resources
 * and migrates a leftover localStorage.db into shared preferences. It goes on to register the
 * notification channels, start Koin with the analytics, data and common modules, log an app-start
 * event and schedule the periodic event-log upload. The event-log manager comes from Koin, so it
 * can only be used after startKoin has run.
 */
package it.quanolio.emplateshop.viper

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.analytics.analyticsModule
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.worker.EventLogWorker
import it.quanolio.emplateshop.data.dataModule
import it.quanolio.emplateshop.data.api.QuanolioApi
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.local.migration.NativescriptPreferences
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.ImageProcessor
import it.quanolio.emplateshop.viper.common.commonModule

import java.util.concurrent.TimeUnit

import timber.log.Timber

import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

open class QuanolioShopApp : Application(), Configuration.Provider {

    /**
     * Resolved from Koin on first access, so it must not be read before startKoin in onCreate. The
     * synchronized lazy makes concurrent first reads share one instance.
     */
    private val eventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<EventLogManager>()
    }

    companion object {
        private var instance: QuanolioShopApp? = null
        private const val EVENT_LOG_WORKER_NAME = "EventLogWorker"

        /**
         * Throws a NullPointerException if called before the application object is constructed,
         * because instance is only assigned in init.
         */
        fun appContext(): Context {
            return instance!!
        }

        /**
         * Looks the preferences up again on every read instead of caching them.
         */
        val sharedPrefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(instance)

        fun resources(): Resources {
            return instance!!.resources
        }
    }

    /**
     * Runs during construction, before onCreate, so the companion accessors already work inside
     * onCreate and in everything it starts.
     */
    init {
        instance = this
    }

    private val workRequestConstraints: Constraints
        get() {
            return Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresCharging(true)
                    .build()
        }

    private fun registerEventLogWorker() {
        // Runs EventLogWorker about every three hours, and only while the device is charging on an
        // unmetered network. KEEP leaves an already enqueued request under the same unique name in
        // place, so relaunching the app does not restart the schedule.
        PeriodicWorkRequest.Builder(EventLogWorker::class.java, 3, TimeUnit.HOURS)
                .setConstraints(workRequestConstraints)
                .build().also {
                    WorkManager
                            .getInstance(appContext())
                            .enqueueUniquePeriodicWork(
                                    EVENT_LOG_WORKER_NAME,
                                    ExistingPeriodicWorkPolicy.KEEP,
                                    it
                            )
                }
    }

    private fun registerNotificationChannels() {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each inner list holds name, description and channel id in that order, and the
            // indices used below depend on it.
            val channels = listOf(
                    listOf(
                            getString(R.string.reminder_channel_name),
                            getString(R.string.reminder_channel_description),
                            "main_channel_01"
                    ),
                    listOf(
                            getString(R.string.conversation_channel_name),
                            getString(R.string.conversation_channel_description),
                            "conversation_01"
                    )
            )

            // map keeps list order, so index i in forEachIndexed points back to the same entry to
            // fetch its description.
            channels.map {
                NotificationChannel(
                        it[2],
                        it[0],
                        NotificationManager.IMPORTANCE_DEFAULT
                )
            }.forEachIndexed { i, notificationChannel ->
                notificationChannel.description = channels[i][1]

                // Register the channel with the system
                val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    /**
     * WorkManager reads this through Configuration.Provider; the only setting is a minimum log
     * level of INFO.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build()
    }

    override fun onCreate() {
        super.onCreate()
        ImageProcessor().loadLib()

        // Both base URLs are taken from string resources on every launch, before the Koin modules
        // are started.
        QuanolioShopApi.BASE_URL = getString(R.string.quanolio_shop_url)
        QuanolioApi.BASE_URL = getString(R.string.quanolio_url)

        // NativeScript localStorage.db migration
        filesDir.listFiles().forEach {
            // Only a file named exactly localStorage.db is handled: its text is parsed as JSON
            // into NativescriptPreferences and copied into shared preferences.
            if (it.name == "localStorage.db") {
                try {
                    Gson().fromJson(it.readText(), NativescriptPreferences::class.java).migrateToSharedPrefs()
                    // Remove localStorage.db
                    it.delete()
                } catch(e: Exception) {
                    // Any failure skips the delete, so the file stays and the migration is tried
                    // again on the next launch.
                    Timber.e("Migration failed: %s", e.localizedMessage)
                }
            }
        }

        // Register notification channels
        registerNotificationChannels()
        Image.setup(this)

        // Must run before eventLogManager is first read two steps later, since that lazy value
        // resolves from Koin.
        startKoin {
            androidContext(this@QuanolioShopApp)
            androidLogger()
            modules(analyticsModule + dataModule + commonModule)
        }

        eventLogManager.logAppStartEvent()

        // Runs on every launch, and the KEEP policy turns the repeat calls into no-ops while the
        // work is already enqueued.
        registerEventLogWorker()
    }
}
