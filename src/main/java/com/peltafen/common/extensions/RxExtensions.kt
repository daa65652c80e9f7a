package com.peltafen.common.extensions

import com.peltafen.common.http.exception.DealException
import com.peltafen.common.http.exception.MPMBizException
import com.peltafen.common.http.module.RestError
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

/** Subscribes with the error handed over as a [RestError] carrying the server's code when there is one. */
fun <T> Flowable<T>.subscribeOf(onError: (RestError) -> Unit, onSuccess: (T) -> Unit): Disposable =
    subscribe({ onSuccess(it) }, { onError(toRestError(it)) })

private fun toRestError(t: Throwable): RestError = t as? RestError ?: RestError(t.message).apply {
    errorCode = when (t) {
        is DealException -> t.code
        is MPMBizException -> t.status.toString()
        else -> null
    }
    initCause(t)
}
