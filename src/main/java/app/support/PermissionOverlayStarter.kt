/*
 * Starts the CheckPermission worker as unique work named "permissionOverlay" and, by default, arms
 * a one-shot alarm that broadcasts to CheckPermissionReceiver one minute later. If building or
 * arming that alarm throws, the work is cancelled at once instead.
 */
package app.support

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.caltefen.lovecollage.util.CheckPermission
import com.caltefen.lovecollage.util.CheckPermissionReceiver
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class PermissionOverlayStarter {
    companion object{
        private const val CANCEL_TIMER_MILLIS = 60_000L

        /**
         * With the default KEEP policy, a request made while work of that name is still pending or
         * running is dropped; passing isStartTimer false enqueues without arming any alarm.
         */
        fun startCheckPermissionService(context: Context, policy : ExistingWorkPolicy = ExistingWorkPolicy.KEEP, isStartTimer: Boolean = true){
            Log.d("dddd", "startCheckPermissionService")
            val workRequest = OneTimeWorkRequest.Builder(CheckPermission::class.java)
                .addTag("permissionOverlay")
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("permissionOverlay",policy, workRequest)

            if (isStartTimer){
                startCancelTimer(context)
            }
        }
        fun startCancelTimer(context: Context){

            try {
                Log.d("dddd", "startCancelTimer")
                // Request code 0 and the same intent yield an equal PendingIntent on every call,
                // so AlarmManager.set replaces any earlier alarm and restarts the 60 second
                // window; ELAPSED_REALTIME does not wake a sleeping device.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 0,
                    Intent(context, CheckPermissionReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
                // CheckPermissionReceiver cancels the "permissionOverlay" work when this alarm fires.
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                    .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CANCEL_TIMER_MILLIS, pendingIntent)

            } catch (ex: Exception) {
                // This runs only when building or scheduling the PendingIntent throws, and uses the same
                // "permissionOverlay" name the work was queued under.
                WorkManager.getInstance(context)
                    .cancelUniqueWork("permissionOverlay")
            }
        }

    }

}
