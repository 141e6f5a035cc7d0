package app.support

import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.coroutineScope
import me.CoroutineDispatcher
import me.Dispatchers
import me.Job
import me.d
import me.delay

fun View.setDebouncedClickListener(minimumInterval: Long = 2500L, action: () -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0
        override fun onClick(v: View) {
            // elapsedRealtime ignores wall-clock changes; the interval runs from the end of the
            // last handled click, 2500 ms by default.
            if ((SystemClock.elapsedRealtime() - lastClickTime) < minimumInterval) return
            action()
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}

fun View.launchDelayedOnLifecycle(
    delayMillis: Long = 0,
    dispatcher: CoroutineDispatcher = Dispatchers.c(),
    block: () -> Unit
): Job? = ViewTreeLifecycleOwner.get(this)?.run {
     lifecycle.coroutineScope.d(dispatcher) {
        delay(delayMillis)
        block()
    }
}

fun String.logDebug() {
    Log.d("LogApp", this)
}
