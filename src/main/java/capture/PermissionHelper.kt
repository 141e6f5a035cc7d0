package capture

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Camera permission check of the picker. When the permission is missing it is requested with
 * code 1, the code PhotoPickerActivity.onRequestPermissionsResult waits for, and false is returned.
 */
object PermissionHelper {
    private const val REQUEST_CAMERA_PERMISSION = 1

    @JvmStatic
    fun hasCameraPermission(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        return false
    }
}
