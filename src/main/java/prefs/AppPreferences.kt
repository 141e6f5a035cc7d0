package prefs

import android.content.Context
import com.caltefen.fitpix.R

/** Flags of the magic tool's hints, in the app's preferences; each hint shows until turned off. */
object AppPreferences {
    private const val CHOOSE_BACKGROUND_HINT = "choose_background_hint_enabled"
    private const val REMOVE_OBJECT_HINT = "remove_object_hint_enabled"

    fun isChooseBackgroundHintEnabled(context: Context?) = get(context, CHOOSE_BACKGROUND_HINT)

    fun setChooseBackgroundHintEnabled(context: Context?, enabled: Boolean) = put(context, CHOOSE_BACKGROUND_HINT, enabled)

    fun isRemoveObjectHintEnabled(context: Context?) = get(context, REMOVE_OBJECT_HINT)

    fun setRemoveObjectHintEnabled(context: Context?, enabled: Boolean) = put(context, REMOVE_OBJECT_HINT, enabled)

    private fun get(context: Context?, key: String): Boolean =
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            ?.getBoolean(key, true) ?: false

    private fun put(context: Context?, key: String, enabled: Boolean) {
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(key, enabled)?.apply()
    }
}
