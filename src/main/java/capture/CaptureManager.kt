package capture

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Camera capture into a new JPEG file of the app. The camera app writes through a FileProvider
 * uri; currentPhotoPath holds that uri as a string and photoFile the file behind it.
 */
class CaptureManager(private val activity: Activity) {
    var currentPhotoPath: String? = null
        private set
    var photoFile: File? = null
        private set

    @Throws(IOException::class)
    fun createCaptureIntent(): Intent {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.cacheDir
        if (!dir.exists() && !dir.mkdirs()) throw IOException("cannot create $dir")
        val file = File.createTempFile("JPEG_${stamp}_", ".jpg", dir)
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
        photoFile = file
        currentPhotoPath = uri.toString()
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    companion object {
        const val AUTHORITY = "com.caltefen.fitpix.provider"
    }
}
