/*
 * Turns an array of permission names into a map from each name to whether it was granted.
 * createIntent packs the names into an intent with the request-permissions action,
 * getSynchronousResult lets the caller skip the launch when nothing is asked or everything is
 * already granted, and parseResult pairs the returned names with their grant codes.
 * RequestPermission reuses the companion's createIntent and the public grant-results key.
 */
package result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * An [ActivityResultContract] to request permissions.
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    companion object {
        /**
         * Builds the intent that requests the given permissions.
         */
        fun createIntent(input: Array<String>): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, input)

        private const val ACTION_REQUEST_PERMISSIONS =
            "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
        private const val EXTRA_PERMISSIONS =
            "androidx.activity.result.contract.extra.PERMISSIONS"
        /**
         * Public so RequestPermission reads grant codes under the same key.
         */
        const val EXTRA_PERMISSION_GRANT_RESULTS =
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }

    override fun createIntent(context: Context, input: Array<String>): Intent =
        Companion.createIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request needs no launch and yields an empty map.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        // If any permission is missing, null is returned below and the whole array is launched,
        // including permissions already held.
        val allGranted = input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            return SynchronousResult(input.associateWith { true })
        }
        return null
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Map<String, Boolean> {
        // A cancelled or failed request, or a missing intent, maps to no entries rather than to
        // false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)

        // No valid result should return an empty map.
        if (grantResults == null || permissions == null) return emptyMap()
        val results = grantResults.map { it == PackageManager.PERMISSION_GRANTED }

        // zip pairs by position and stops at the shorter array: names [A, B] with codes [GRANTED]
        // give {A=true} only; a repeated name keeps its last pair.
        return permissions.toList().zip(results).toMap()
    }
}
