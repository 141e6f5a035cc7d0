package keyboard

import android.app.Activity
import android.content.Context

/**
 * Keeps the distance by which the editor lifts its text input above the soft keyboard.
 */
object KeyboardUtils {
    @JvmStatic
    var keyboardOffset = 0
        private set

    @JvmStatic
    fun setKeyboardOffset(activity: Activity, offset: Int) {
        keyboardOffset = offset
    }

    @JvmStatic
    fun resetKeyboardOffset(context: Context, offset: Int) {
        keyboardOffset = offset
    }

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
