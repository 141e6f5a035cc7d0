/*
 * Gives each Context the same Preferences DataStore, built once per delegate instance on the first
 * property read. getValue builds the store with the stored corruption handler, migrations and
 * scope, and points it at the file from getPreferencesFile. Later reads, from any Context, get the
 * cached instance.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

class PreferencesDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    // Guarded by lock
    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null
    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // Double-checked locking: the volatile read skips the lock once the store exists, and the
        // second null check inside the lock stops two racing threads from each building a store.
        return cachedDataStore ?: synchronized(lock) {
            if (cachedDataStore == null) {
                // Using the application context keeps the cached store from holding a
                // shorter-lived Context such as an Activity.
                val applicationContext = thisRef.applicationContext
                cachedDataStore =
                    PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope
                    ) {
                        applicationContext.getPreferencesFile(name)
                    }
            }
            cachedDataStore!!
        }
    }
}
