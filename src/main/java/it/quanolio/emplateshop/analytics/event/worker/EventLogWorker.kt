/*
 * Runs as a background WorkManager job that uploads stored analytics event logs through the event
 * log manager. It reads the logs, sends them only when the list is not empty, and clears them only
 * after the send succeeds. Any error in the chain becomes a failed result, so the worker never
 * throws.
 */
package it.quanolio.emplateshop.analytics.event.worker

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import io.reactivex.Single

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager

import org.koin.core.component.KoinComponent

class EventLogWorker(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters), KoinComponent {

    /**
     * Resolves the manager from Koin on first use, with synchronized initialisation.
     */
    private val eventLogManager: EventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<EventLogManager>()
    }

    override fun createWork(): Single<Result> {
        return Single.fromCallable { eventLogManager.getLogs() }
            .filter { it.isNotEmpty() }
            .flatMapSingle { eventLogManager.sendLogs() }
            .doOnSuccess {
                // Runs only after sendLogs succeeds, so logs are kept whenever the upload fails.
                eventLogManager.clearLogs()
            }
            .map {
                Result.success()
            }
            .onErrorReturn {
                Result.failure()
            }
    }
}
