/*
 * Cancels the unique work "permissionOverlay" on any broadcast it receives, the same work
 * CheckPermission cancels once the permission is granted.
 */
package com.caltefen.lovecollage.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.WorkManager

class CheckPermissionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("dddd", "checkPermissionReceiver")
        WorkManager.getInstance(context).cancelUniqueWork("permissionOverlay")
    }

}
