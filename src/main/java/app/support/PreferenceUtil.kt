package app.support

import android.content.Context
import com.caltefen.fitpix.R

/** Flags of the selfie tool's hints, in the app's preferences. */
object PreferenceUtil {
    private const val CHIN_INSTRUCTION = "chin_instruction_enabled"

    @JvmStatic
    fun isChinInstructionEnabled(context: Context?): Boolean =
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            ?.getBoolean(CHIN_INSTRUCTION, true) ?: false

    @JvmStatic
    fun setChinInstructionEnabled(context: Context?, enabled: Boolean) {
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(CHIN_INSTRUCTION, enabled)?.apply()
    }
}
