package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Creates a property delegate that provides a single [DataStore] instance for [Preferences].
 *
 * @param name The name of the store. The file name of the preferences will be
 * [name].preferences_pb
 *
 * @param corruptionHandler Gives the data that replaces a file that cannot be read; without it the
 * read fails with a CorruptionException.
 *
 * @param produceMigrations Produces the migrations to run, given the application context.
 *
 * @param scope The scope in which IO operations and transform functions will execute.
 *
 * @return a property delegate for the Preferences [DataStore]
 */
fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? =
        null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = { listOf() },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> {
    // Returns a new delegate on each call, so declare it once as a top-level property, since each
    // delegate caches its own store. The default scope runs on IO threads with a SupervisorJob, so
    // one failed child does not cancel the others.
    return PreferencesDataStoreDelegate(name, corruptionHandler, produceMigrations, scope)
}
