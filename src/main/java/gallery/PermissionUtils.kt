package gallery

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Storage permission check used before Android Q, where the gallery needs it. */
object PermissionUtils {
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean = PermissionList.STORAGE.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
