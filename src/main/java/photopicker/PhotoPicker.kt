package photopicker

import android.app.Activity
import android.content.Intent
import com.caltefen.lovecollage.editor.featuresfoto.picker.PhotoPickerActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity

/**
 * Starts PhotoPickerActivity for a result with request code 233. Started from the collage, a
 * picked photo replaces the collage's handled piece (MAIN_ACTIVITY).
 */
object PhotoPicker {
    const val REQUEST_CODE = 233

    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private val intent = Intent()

        fun setPhotoCount(count: Int) = apply { intent.putExtra("MAX_COUNT", count) }
        fun setShowCamera(show: Boolean) = apply { intent.putExtra("SHOW_CAMERA", show) }
        fun setShowGif(show: Boolean) = apply { intent.putExtra("SHOW_GIF", show) }
        fun setPreviewEnabled(enabled: Boolean) = apply { intent.putExtra("PREVIEW_ENABLED", enabled) }

        internal fun getIntent(activity: Activity): Intent = Intent(intent)
            .setClass(activity, PhotoPickerActivity::class.java)
            .putExtra("MAIN_ACTIVITY", activity is PuzzleViewActivity)

        fun start(activity: Activity) = activity.startActivityForResult(getIntent(activity), REQUEST_CODE)
    }
}
