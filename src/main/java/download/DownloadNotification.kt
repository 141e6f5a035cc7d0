package download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.caltefen.fitpix.R

/** The foreground notification of a running download, with a cancel action when allowed. */
class DownloadNotification(
    private val context: Context,
    private val max: Int,
    private val title: String,
    private val cancelIntent: PendingIntent,
    private val progress: Int,
    private val cancellable: Boolean
) {
    fun createBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.home_downloads), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(max, progress, false)
        if (cancellable) {
            builder.addAction(0, context.getString(android.R.string.cancel), cancelIntent)
        }
        return builder
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
    }
}
