/*
 * Keeps the latest Context and passes it to registered listeners: setContext notifies every
 * listener, and a listener added while a Context is held is called back at once.
 */
package context

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener as ContextListener
import java.util.concurrent.CopyOnWriteArraySet

class ContextListeners {
    @Volatile
    private var context: Context? = null
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach { listener -> listener.onContextAvailable(context) }
    }

    fun clearContext() {
        // Clearing notifies no one; listeners added afterwards just wait for the next setContext.
        this.context = null
    }

    fun addListener(listener: ContextListener) {
        context?.let { context -> listener.onContextAvailable(context) }
        listeners.add(listener)
    }
}
