/*
 * Background worker that polls for the overlay permission. When the permission is allowed on
 * Android O or later, launchEditor logs the event and marks the floating widget as active. It then
 * forces an ad load, cancels the unique work "permissionOverlay" and starts MainActivity. When the
 * permission is not allowed, it waits one second and asks PermissionOverlayStarter to enqueue the
 * check again, replacing any pending one.
 */
package com.caltefen.lovecollage.util

import ads.AdLoader
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.promo.SharedPrefs
import app.support.PermissionOverlayStarter
import com.caltefen.lovecollage.main.activity.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.delay

class CheckPermission(
    private val appContext: Context,
    private val workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {

    private val analytics by lazy { FirebaseAnalytics.getInstance(this.applicationContext) }

    private fun launchEditor() {
        Log.d("analytics", "overlay_permission_granted")
        analytics.logEvent("overlay_permission_granted", null)

        SharedPrefs.putLong2("floating_widget_last_time", System.currentTimeMillis())
        // A missing variant counts as "A"; any other stored value takes the editor branch.
        val varian = SharedPrefs.getString("overlay_permission_variant") ?: "A"
        SharedPrefs.putBoolean("floating_widget_is_active", true)
        AdLoader.load(applicationContext, force = true)
        // Stops further permission checks now that the permission is granted.
        WorkManager.getInstance(applicationContext).cancelUniqueWork("permissionOverlay")
        val intent = if (varian == "A") {
            Intent(applicationContext, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // NEW_TASK is required because the activity is started from a non-activity
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            val type = SharedPrefs.getString("key_type_open_editor")
            val bitmapPath = SharedPrefs.getString("path_editor_photo")
                Log.d("dddd", "type $type")
                Log.d("dddd", "path $bitmapPath")
            Intent(applicationContext, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("open_editor", type)
                // Pieces separated by semicolons become an array with blank pieces dropped, so
                // "a.jpg;;b.jpg;" gives ["a.jpg", "b.jpg"]; a null path stays null.
                putExtra("key_bitmap_path", bitmapPath?.split(";")?.filter { it.isNotBlank() }?.toTypedArray())
            }
        }
        applicationContext.startActivity(intent)
    }

    override suspend fun doWork(): Result {
        Log.d("dddd", "overlay_permission: ${Settings.canDrawOverlays(applicationContext)}")
        // Below Android O this is always false, so the worker keeps rescheduling itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(applicationContext)) {
            launchEditor()
            return  Result.success()
        }
        // Permission not granted yet: schedule the next check
        delay(1000)
        // REPLACE swaps any pending check for this new one, so only one check waits at a time.
        PermissionOverlayStarter.startCheckPermissionService(applicationContext, ExistingWorkPolicy.REPLACE, false)
        return Result.failure()
    }
}
