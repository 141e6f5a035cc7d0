/*
 * Provides view helpers for throttled clicks, lifecycle-bound delayed tasks and debug logging.
 */
package app.support

import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun View.setDebouncedClickListener(minimumInterval: Long = 2500L, action: () -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0
        override fun onClick(v: View) {
            // The interval counts from when the previous action returned, so with the default
            // 2500, an action finishing at 10000 drops a click at 11000.
            if ((SystemClock.elapsedRealtime() - lastClickTime) < minimumInterval) return
            action()
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}

fun View.launchDelayedOnLifecycle(
    delayMillis: Long = 0,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: () -> Unit
): Job? = ViewTreeLifecycleOwner.get(this)?.run {
     lifecycle.coroutineScope.launch(dispatcher) {
        delay(delayMillis)
        block()
    }
}

fun String.logDebug() {
    Log.d("LogApp", this)
}
