/*
 * Starts coroutines through their interceptor, so the first step goes through the dispatcher and
 * can be cancelled while it waits to be dispatched. If starting throws, the failure is first
 * delivered to the completion and then rethrown to the caller.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * The function never returns normally: the completion sees the failure, and then the caller does
 * too.
 */
private fun resumeWithFailure(receiver: Continuation<*>, exception: Throwable) {
    receiver.resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Use this function to start coroutine in a cancellable way, so that it can be cancelled while waiting to be dispatched.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithFailure(completion, e)
    }
}


/**
 * Resumes an already created continuation through its interceptor; completion only receives
 * failures thrown while starting.
 */
internal fun Continuation<Unit>.startCoroutine(completion: Continuation<*>) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithFailure(completion, e)
    }
}
