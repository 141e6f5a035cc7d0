package picker

import android.app.Activity
import photopicker.PhotoPicker

/**
 * Picker for a background photo: the picked path, from the grid, the camera or the system
 * gallery, goes back to the calling activity (EDIT_ACTIVITY, BG_SELECT) under request code 233.
 */
object ImagePicker {
    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private val picker = PhotoPicker.builder()
        private var cropEnabled = false

        fun setPhotoCount(count: Int) = apply { picker.setPhotoCount(count) }
        fun setShowCamera(show: Boolean) = apply { picker.setShowCamera(show) }
        fun setShowGif(show: Boolean) = apply { picker.setShowGif(show) }
        fun setPreviewEnabled(enabled: Boolean) = apply { picker.setPreviewEnabled(enabled) }
        fun setCropEnabled(enabled: Boolean) = apply { cropEnabled = enabled }

        fun start(activity: Activity) = activity.startActivityForResult(
            picker.getIntent(activity).putExtra("EDIT_ACTIVITY", true).putExtra("BG_SELECT", true)
                .putExtra("CROP_ENABLED", cropEnabled),
            PhotoPicker.REQUEST_CODE
        )
    }
}
