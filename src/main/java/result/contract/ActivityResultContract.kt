package result.contract

import android.content.Context
import android.content.Intent

/**
 * Describes how to build the [Intent] for a request and how to read the result of it.
 *
 * @param I type of input provided by caller. This input will be used to (optionally)
 * construct the [Intent] that is returned by [createIntent].
 *
 * @param O type of output that will be returned from `parseResult(resultCode, intent)`.
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Creates an intent for the given input.
     *
     * @param context Context to be used to create intent
     * @param input Input value provided by caller
     *
     * @return new Intent representing user's input
     */
    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * Converts a result code and a result intent to an output.
     *
     * Note: the intent passed into this function may be `null`.
     *
     * @param resultCode result code of the request
     * @param intent result intent of the request
     *
     * @return output value
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Returns the result without launching the request, or `null` when the request
     * has to be launched. Returns `null` unless overridden.
     * @param context Context to be used to obtain the result
     * @param input Input corresponding to the input that the result needs to be obtained
     */
    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? = null

    /**
     * Result obtained without launching the request.
     * @param value Value of the synchronous result
     */
    class SynchronousResult<T>(private val value: T) {
        /**
         * T may itself be nullable. Only a null SynchronousResult, not a null value, tells the
         * caller to launch the request.
         */
        fun getValue() = value
    }
}
