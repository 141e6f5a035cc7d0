package app.collections.builders

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BuilderSetTest {
    @Test
    fun collectsDistinctElementsThenIsReadOnly() {
        val builder = BuilderSet<String>()
        assertTrue(builder.add("a"))
        assertTrue(builder.add("b"))
        assertFalse(builder.add("a"))
        assertTrue(builder.remove("b"))
        builder.add("c")
        val set = builder.build()
        assertEquals(setOf("a", "c"), set)
        try {
            builder.addAll(emptyList())
            throw AssertionError("a built set accepted addAll")
        } catch (expected: UnsupportedOperationException) {
        }
    }
}
