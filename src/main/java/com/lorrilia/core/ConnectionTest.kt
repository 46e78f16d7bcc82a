package com.lorrilia.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

/** Çağrıyı bloklayarak yürütür; korutin iptal edilirse çağrı da iptal edilir. */
private suspend fun Call.awaitCancellable(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    try {
        // execute blocks the current thread until a response or failure arrives.
        cont.resume(execute())
    } catch (e: Throwable) {
        // After cancellation the continuation is no longer active, so the exception is dropped.
        if (cont.isActive) cont.resumeWithException(e)
    }
}
