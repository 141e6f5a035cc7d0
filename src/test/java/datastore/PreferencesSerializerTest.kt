package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.PreferencesProto.Value
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class PreferencesSerializerTest {
    @Test
    fun readsWhatWasWrittenAndFlagsCorruptData() {
        val map = PreferenceMap.newBuilder()
            .putPreferences("count", Value.newBuilder().setInteger(7).build())
            .putPreferences("name", Value.newBuilder().setString("pix").build())
            .build()
        val read = PreferencesSerializer.readFrom(ByteArrayInputStream(map.toByteArray()))
        assertEquals(7, read.preferencesMap["count"]!!.integer)
        assertEquals("pix", read.preferencesMap["name"]!!.string)

        try {
            PreferencesSerializer.readFrom(ByteArrayInputStream(byteArrayOf(0x0f)))
            throw AssertionError("corrupt data was read")
        } catch (expected: CorruptionException) {
        }
    }
}
