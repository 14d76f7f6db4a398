/*
 * Checks the event-log upload path under Robolectric. It covers the app's periodic EventLogWorker
 * registration and its constraints, a run that posts the queued events to the stub server and
 * empties EventLogManager's list, a refused run that keeps the queue, and logout posting its event
 * before the session ends. runWorker enqueues a one-time copy of the worker and reads its WorkInfo
 * until the state is finished, so each assertion after it sees the final outcome. Events are read
 * back from the stub server, which keeps all it received, so the expected lists grow across runs
 * within one test.
 */
package it.quanolio.emplateshop.analytics

import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.analytics.event.manager.EventLogManager
import it.quanolio.emplateshop.analytics.event.worker.EventLogWorker
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.event.EventType.*
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.settings.SettingsInteractor
import it.quanolio.emplateshop.waitFor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventLogWorkerTest {
    @get:Rule val stub = StubServerRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the manager is looked up from Koin on each access rather than held.
     */
    private val manager get() = GlobalContext.get().get<EventLogManager>()

    /** Runs EventLogWorker as WorkManager does (its default factory) and returns how it ended. */
    private fun runWorker(): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(EventLogWorker::class.java).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // Starts as ENQUEUED only so the variable has a value before the wait.
        var state = WorkInfo.State.ENQUEUED
        // also stores each state before isFinished is tested, so the returned state is the one
        // that ended the wait.
        waitFor { workManager.getWorkInfoById(request.id).get().state.also { state = it }.isFinished }
        return state
    }

    /**
     * Each recorded event is a map, and only its type field is compared, in the order of the
     * server's list.
     */
    private fun types() = stub.server.events().map { it["type"] }

    @Test
    fun theAppSchedulesTheWorkerWhichPostsTheQueueAndClearsIt() {
        // The test enqueues nothing before this line. single() therefore passes only if startup
        // registered exactly one work item under this unique name.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("EventLogWorker").get().single()
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        val spec = CompletableFuture.supplyAsync { dao.getWorkSpec(periodic.id.toString())!! }.get() // Room refuses the main thread
        assertEquals(EventLogWorker::class.java.name, spec.workerClassName)
        // A three-hour repeat interval, in milliseconds as WorkSpec keeps it.
        assertEquals(TimeUnit.HOURS.toMillis(3), spec.intervalDuration)
        assertEquals(NetworkType.UNMETERED, spec.constraints.requiredNetworkType)
        assertTrue(spec.constraints.requiresCharging())

        // ES_APP_START is queued from app start, before signIn, so it comes first in the posted
        // list.
        signIn()
        SettingsInteractor().logContactSupportClicked()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(listOf(ES_APP_START, ES_CLICKED_CONTACT_SUPPORT).map { it.name }, types())
        // After a successful run getLogs returns an empty list.
        assertEquals(emptyList<Any>(), manager.getLogs())
        // the list in memory is cleared too: the next run sends only what came after
        SettingsInteractor().logClickedCreatePrize()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        // The server keeps all it received, so the second run adds exactly one event after the
        // first two, with no resend of them.
        assertEquals(listOf(ES_APP_START, ES_CLICKED_CONTACT_SUPPORT, ES_CLICKED_CREATE_PRIZE).map { it.name }, types())
    }

    @Test
    fun whenTheServerRefusesTheWorkerFailsAndKeepsTheQueue() {
        // no session: the server answers 401
        assertEquals(WorkInfo.State.FAILED, runWorker())
        // Nothing reached the server, and the start event stays queued for a later run.
        assertEquals(emptyList<Any>(), stub.server.events())
        assertEquals(listOf(ES_APP_START), manager.getLogs().map { it.action })
    }

    @Test
    fun logoutPostsTheQueueThenEndsTheSession() {
        signIn()
        val settings = SettingsInteractor()
        settings.logClickedLogOut()
        settings.logout().blockingGet()
        assertEquals(listOf(ES_APP_START, ES_CLICKED_LOG_OUT).map { it.name }, types())
        // Index 1 is the log-out click, and it was posted flagged as logged in, while the session
        // still existed.
        assertEquals(true, stub.server.events()[1]["logged_in"])
        waitFor { Auth.getSession() == null }
    }
}
