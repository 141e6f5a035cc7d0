package context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextListeners {
    @Volatile
    private var context: Context? = null
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach { listener -> listener.onContextChanged(context) }
    }

    fun clearContext() {
        // Listeners are not told about the clear and keep the last context they received.
        this.context = null
    }

    fun addListener(listener: ContextListener) {
        // A late listener gets the current context immediately, before joining the set.
        context?.let { context -> listener.onContextChanged(context) }
        listeners.add(listener)
    }
}
