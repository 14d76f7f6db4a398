package it.quanolio.emplateshop.util

import f.a.a0.b
import f.a.l_2

/**
 * Resubscribes forever after each error; onError sees every failure first.
 */
fun <T : Any> l_2<T>.retrySubscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): b =
        this.doOnNext { onNext(it) }
                .doOnError { onError(it) }
                .retry()
                .subscribe()
