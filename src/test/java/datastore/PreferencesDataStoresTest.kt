package datastore

import android.app.Application
import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

private val name = stringPreferencesKey("name")

private val Context.repairedStore by preferencesDataStore(
    "repaired",
    corruptionHandler = ReplaceFileCorruptionHandler { preferencesOf(name to "fresh") }
)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesDataStoresTest {
    @Test
    fun oneStorePerFileWhoseCorruptDataIsReplaced() {
        val context: Context = RuntimeEnvironment.getApplication()
        context.getPreferencesFile("repaired").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x0f)) }

        assertSame(context.repairedStore, context.repairedStore)
        assertEquals("fresh", runBlocking { context.repairedStore.data.first()[name] })
    }
}
