/*
 * Checks what application startup leaves behind before any activity runs: two notification
 * channels, Koin bindings that resolve, and one enqueued EventLogWorker registration. It then
 * checks that MainActivity, with no session, starts LoginActivity and finishes itself. tearDown
 * stops Koin so the global context does not outlive the test.
 */
package it.quanolio.emplateshop.viper

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.data.manager.cache.CacheManager
import it.quanolio.emplateshop.data.manager.error.IErrorHandler
import it.quanolio.emplateshop.viper.common.IResourceProvider
import it.quanolio.emplateshop.viper.login.LoginActivity
import it.quanolio.emplateshop.viper.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun appStartsAndWithoutASessionMainActivityOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("main_channel_01"))
        assertNotNull(notifications.getNotificationChannel("conversation_01"))
        // every module is loaded
        val koin = GlobalContext.get()
        // Each get throws when its type has no binding, so these calls pass only if the modules
        // providing them were loaded.
        koin.get<EventLogManager>()
        koin.get<CacheManager>()
        koin.get<IErrorHandler>()
        koin.get<IResourceProvider>()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("EventLogWorker").get()
        // single() also fails if startup registered this unique work more than once.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // MainActivity finishes rather than staying beneath the login screen.
        assertTrue(main.isFinishing)
    }
}
