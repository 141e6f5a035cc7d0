package ads

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.promo.SharedPrefs
import com.caltefen.lovecollage.widget.FloatingWidgetService
import com.caltefen.lovecollage.widget.FloatingWidgetWorker

/**
 * Schedules the floating-widget work: a FloatingWidgetWorker that runs when a photo is added to
 * the media store, under the tag and unique name "FloatingWidget" that stopFloatingWidget cancels.
 */
object AdLoader {
    private const val WORK_NAME = "FloatingWidget"

    /** "Never" chosen in the suggestion settings. */
    private const val DELAY_NEVER = -999

    /**
     * Returns the enqueued request, or null when the widget is off or "never" is chosen. force
     * replaces a waiting request; otherwise one already waiting is kept.
     */
    fun createWorkRequest(context: Context, force: Boolean = false): OneTimeWorkRequest? =
        loadAds(context, if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, true)

    /**
     * Schedules the worker and, once the overlay permission is granted, starts the widget service
     * that shows the newest photo at once.
     */
    fun load(context: Context, force: Boolean = false) {
        if (createWorkRequest(context, force) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            Settings.canDrawOverlays(context)) {
            context.startForegroundService(Intent(context, FloatingWidgetService::class.java))
        }
    }

    fun loadAds(context: Context, policy: ExistingWorkPolicy, active: Boolean): OneTimeWorkRequest? {
        if (!active || !SharedPrefs.getBoolean("floating_widget_is_active", false) ||
            SharedPrefs.getInt("floating_widget_delay", 0) == DELAY_NEVER) {
            return null
        }
        val request = OneTimeWorkRequest.Builder(FloatingWidgetWorker::class.java)
            .addTag(WORK_NAME)
            .setConstraints(
                Constraints.Builder()
                    .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                    .build()
            )
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
        return request
    }
}
