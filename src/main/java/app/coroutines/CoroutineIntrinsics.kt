/*
 * Starts suspending lambdas on the calling thread without dispatching. startCoroutineDirect runs
 * the block inside the completion's thread context and hands any synchronous result or exception
 * to the completion. startUndispatchedOrReturn hands the result back to its caller instead. It
 * returns COROUTINE_SUSPENDED while the block or the scope's children are still running.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * A block that throws before its first suspension resumes the completion with that failure instead
 * of propagating it. A block that suspends later resumes the completion itself.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineDirect(receiver: R, completion: Continuation<T>) {
    val probeCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context's thread state is installed only around the synchronous part, and the
        // finally block restores it even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        probeCompletion.resumeWith(Result.failure(e))
        return
    }
    // On suspension nothing is delivered here, because the block resumes probeCompletion itself
    // when it finishes.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probeCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Starts undispatched coroutine with [receiver] as scope, internal version with no additional runtime checks.
 */
internal fun <T, R> startUndispatchedOrReturn(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    var state = try {
        block.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (e: Throwable) {
        // A synchronous exception is wrapped so it goes through makeCompletingOnce like a normal
        // result.
        CompletedExceptionally(e)
    }
    if (state === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    /*
     * Invariant: even though `state` type is Any?, it is definitely not SUSPENDED
     * after this line because `block` need to be cast to proper suspending function
     */
    state = scope.makeCompletingOnce(state as Any?)
    // This state means the body finished but child coroutines are still active, so the caller must
    // treat the call as suspended.
    return if (state === COMPLETING_WAITING_CHILDREN) {
        COROUTINE_SUSPENDED
    } else {
        // A failed completion is rethrown to the caller rather than returned as a value; any other
        // state is unboxed to the plain result.
        if (state is CompletedExceptionally) throw state.cause
        state.unboxState()
    }
}
