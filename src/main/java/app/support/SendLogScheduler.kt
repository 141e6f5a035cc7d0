/*
 * Enqueues SendLogWorker at most once per stored counter, delayed two hours and held until a
 * network connection exists.
 */
package app.support

import android.content.Context
import android.util.Log
import app.promo.SharedPrefs
import com.caltefen.lovecollage.util.SendLogWorker
import java.util.concurrent.TimeUnit
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object SendLogScheduler {
    fun scheduleSendLog(context: Context) {
        var count = SharedPrefs.getInt("check_subscribe_count", 0)
        Log.d("SendLog", "count: $count")
        // The counter only enters this branch at 0; the incremented value is handed to
        // SharedPrefs.putInt2 under the same key, so later calls enqueue nothing while it reads
        // back non-zero.
        if (count == 0) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                .addTag("tagSendLog")
                .setInitialDelay(2, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            )
            count++
            SharedPrefs.putInt2("check_subscribe_count", count)
        }
    }
}
