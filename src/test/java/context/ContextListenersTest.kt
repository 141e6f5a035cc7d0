package context

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.contextaware.OnContextAvailableListener
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextListenersTest {
    @Test
    fun tellsListenersTheCurrentAndEachNewContext() {
        val helper = ContextListeners()
        val first = ContextWrapper(null)
        val second = ContextWrapper(null)
        val seen = mutableListOf<Context>()
        helper.setContext(first)
        helper.addListener(OnContextAvailableListener { seen += it })
        helper.setContext(second)
        helper.clearContext()
        helper.addListener(OnContextAvailableListener { seen += it })
        assertEquals(listOf<Context>(first, second), seen)
    }
}
