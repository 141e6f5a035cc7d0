package gallery

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import capture.CaptureManager
import java.io.IOException

/**
 * Photo taken for the editor from the home screen: createPickIntent starts the camera on a new
 * file, handlePickResult adds that file to the media store so the gallery lists it, and
 * selectedPhotos is its path.
 */
class CollageHelper(private val activity: Activity) {
    private val capture = CaptureManager(activity)

    val selectedPhotos: String?
        get() = capture.photoFile?.absolutePath

    @Throws(IOException::class)
    fun createPickIntent(): Intent = capture.createCaptureIntent()

    fun handlePickResult() {
        val path = selectedPhotos ?: return
        MediaScannerConnection.scanFile(activity.applicationContext, arrayOf(path), arrayOf("image/jpeg"), null)
    }
}
