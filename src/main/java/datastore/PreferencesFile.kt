/*
 * Maps a store name to its file, e.g. "settings" becomes "settings.preferences_pb".
 */
package datastore

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

public fun Context.getPreferencesFile(name: String): File {
    return this.dataStoreFile("$name.preferences_pb")
}
