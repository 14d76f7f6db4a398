package it.quanolio.emplateshop.analytics.event.worker

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import f.a.u as Single

import it.quanolio.emplateshop.analytics.event.manager.EventLogManager

import k.b.b.c.a as KoinComponent

class EventLogWorker(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters), KoinComponent {

    /**
     * Resolved from Koin on first use. Synchronized so concurrent first access resolves it once.
     */
    private val eventLogManager: EventLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<EventLogManager>()
    }

    override fun createWork(): Single<Result> {
        // The manager is the only place logs are read, sent and cleared. The worker returns
        // success or failure from the lambdas below.
        return Single.n { eventLogManager.getLogs() }
            .m { it.isNotEmpty() }
            .d { eventLogManager.sendLogs() }
            .f {
                eventLogManager.clearLogs()
            }
            .r {
                Result.success()
            }
            .v {
                Result.failure()
            }
    }
}
