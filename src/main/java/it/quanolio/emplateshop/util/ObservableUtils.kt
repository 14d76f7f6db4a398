/*
 * Subscribes with the given callbacks; after each error onError runs and the source is
 * resubscribed without limit, so only disposing stops it.
 */
package it.quanolio.emplateshop.util

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

fun <T : Any> Observable<T>.retrySubscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
        this.doOnNext { onNext(it) }
                .doOnError { onError(it) }
                .retry()
                .subscribe()
