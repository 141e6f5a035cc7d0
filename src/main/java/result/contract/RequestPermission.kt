/*
 * Single-permission form of RequestMultiplePermissions: it sends a one-element array through the
 * same intent, answers true without launching when the permission is already held, and otherwise
 * reads the returned grant codes into one boolean.
 */
package result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * An [ActivityResultContract] to request a permission.
 * @see RequestMultiplePermissions
 */
class RequestPermission : ActivityResultContract<String, Boolean>() {

    override fun createIntent(context: Context, input: String): Intent {
        return RequestMultiplePermissions.createIntent(arrayOf(input))
    }

    override fun getSynchronousResult(
        context: Context,
        input: String
    ): SynchronousResult<Boolean>? {
        return if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
            SynchronousResult(true)
        } else null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // A missing intent or a non-OK result code counts as denied.
        if (intent == null || resultCode != Activity.RESULT_OK) return false
        val grantResults = intent.getIntArrayExtra(
            RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS
        )
        // With a one-element request, any() reflects that permission's code; a missing or empty
        // array gives false.
        return grantResults?.any { it == PackageManager.PERMISSION_GRANTED } == true
    }
}
