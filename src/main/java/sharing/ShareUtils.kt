package sharing

import android.app.Activity
import android.content.Intent
import com.caltefen.fitpix.R

object ShareUtils {
    /** Offers the app's store link to the apps that share text. */
    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${activity.packageName}")
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.home_share_app)))
    }
}
