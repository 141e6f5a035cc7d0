package utils

import android.content.Context

object DimensUtils {
    /** dp in pixels for the context's screen density; 0 without a context. */
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Float =
        if (context == null) 0f else dp * context.resources.displayMetrics.density
}
