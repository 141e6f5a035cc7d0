package result.contract

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult

/**
 * An [ActivityResultContract] that does basic `startActivityForResult` call that can take
 * any [Intent] as an input and returns [ActivityResult] as an output.
 */
class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    companion object {}

    /**
     * The caller's intent is launched unchanged.
     */
    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // Any result code is passed through as is, with no check for RESULT_OK.
        return ActivityResult(resultCode, intent)
    }
}
