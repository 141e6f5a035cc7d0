package utils

import android.content.Context
import com.caltefen.fitpix.R

/**
 * Whether the body tool's how-to dialogs are still to be shown: each shows until its "done"
 * button turns it off.
 */
object InstructionPrefs {
    private const val BOOBS = "show_boobs_instruction"
    private const val HIP = "show_hip_instruction"
    private const val CORRECT = "show_correct_instruction"
    private const val WAIST = "show_waist_instruction"

    private fun get(context: Context?, key: String): Boolean = context != null &&
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean(key, true)

    private fun set(context: Context?, key: String, show: Boolean) {
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(key, show)?.apply()
    }

    fun shouldShowBoobsInstruction(context: Context?) = get(context, BOOBS)
    fun setShowBoobsInstruction(context: Context?, show: Boolean) = set(context, BOOBS, show)
    fun shouldShowHipInstruction(context: Context?) = get(context, HIP)
    fun setShowHipInstruction(context: Context?, show: Boolean) = set(context, HIP, show)
    fun shouldShowCorrectInstruction(context: Context?) = get(context, CORRECT)
    fun setShowCorrectInstruction(context: Context?, show: Boolean) = set(context, CORRECT, show)
    fun shouldShowWaistInstruction(context: Context?) = get(context, WAIST)
    fun setShowWaistInstruction(context: Context?, show: Boolean) = set(context, WAIST, show)
}
