package consent

import android.app.Activity
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

object PrivacyOptions {
    /** Shows the consent privacy-options form; onDone gets the form's error or null. */
    fun show(activity: Activity, onDone: (FormError?) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error -> onDone(error) }
    }
}
