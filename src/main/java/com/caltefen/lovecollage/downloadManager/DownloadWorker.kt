/*
 * Runs a download as a foreground WorkManager job by polling the system DownloadManager for the id
 * that DownloadStateHolder currently holds. Each poll reads the byte counts and status, turns them
 * into a percentage, refreshes the foreground notification and writes size, progress and title
 * into the shared DownloadState. Polling stops when the download succeeds, fails or is no longer
 * listed, and the state's result string then decides whether the work succeeds or is retried.
 */
package com.caltefen.lovecollage.downloadManager

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.database.Cursor
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.support.logDebug
import com.google.firebase.crashlytics.FirebaseCrashlytics
import download.DownloadFormatter
import download.DownloadNotification
import download.DownloadState
import download.DownloadStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DownloadWorker(private val appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * The polling runs on Dispatchers.Default, and only the exact string "Completed" from
     * state.result() counts as success; any other value makes WorkManager retry the work.
     */
    override suspend fun doWork() = coroutineScope {
        var result = ""
        withContext(Dispatchers.Default) {
            result = downloadFileProcess(DownloadStateHolder.current().id(), DownloadStateHolder.current())
        }
        if (result == "Completed") Result.success() else Result.retry()
    }

    /**
     * Builds the notification shown while the worker is in the foreground; its cancel action
     * cancels this worker by id, and whether it is offered follows the current state's
     * isCancellable.
     */
    private fun createForegroundInfo(context: Context, progress: Int, title: String): ForegroundInfo {
        val isCanCancel = DownloadStateHolder.current().isCancellable
        val cancelIntent: PendingIntent =
            WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val builder = DownloadNotification(
            context,
            100, title, cancelIntent, progress, isCanCancel
        ).createBuilder()

        // The fixed id 1 makes every setForeground call update the same notification.
        return ForegroundInfo(1, builder.build())

    }


    /**
     * Silences lint about getColumnIndex possibly returning -1 for a missing column.
     */
    @SuppressLint("Range")
    private suspend fun downloadFileProcess(downloadId: Long, state: DownloadState): String {
        val downloadManager: DownloadManager
        var cursor: Cursor? = null
        FirebaseCrashlytics.getInstance().log("downloadFileProcess")
        downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        try {
            var finishDownload = false
            var progress: Int
            var status: Int

            // Polls the download until the manager reports it as successful or failed, or no longer
            // has it (the download was removed).
            while (!finishDownload) {
                cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                // An empty cursor means the manager has no row for this id, which also ends the
                // loop.
                if (cursor.moveToFirst()) {
                    val bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        finishDownload = true
                        "download finish".logDebug()
                    }
                    // The multiply is done in Long so large byte counts cannot overflow Int, e.g.
                    // 2500000 of 10000000 bytes gives 250000000 / 10000000 = 25; a total of zero
                    // or below gives 0.
                    progress = if (bytes_total > 0) (bytes_downloaded * 100L / bytes_total).toInt() else 0

                    val title = DownloadFormatter.formatTitle(cursor)
                    val formattedBytes = DownloadFormatter.formatBytes(bytes_downloaded.toLong())

                    // The formatted byte count, not the file title, becomes the notification
                    // title.
                    val foreground = createForegroundInfo(appContext, progress, formattedBytes)

                    coroutineScope {
                        setForeground(foreground)
                    }

                    reportProgress(progress.toString(), bytes_downloaded.toString(), title, state)
                    "close cursor false".logDebug()
                    cursor?.close()
                } else {
                    cursor?.close()
                    finishDownload = true
                }
            }
        } catch (e: Exception) {
            // Exceptions are only logged, so the returned result comes from whatever the state
            // holds.
            e.localizedMessage?.logDebug()
            e.printStackTrace()
        } finally {
            "close cursor".logDebug()
            // Closes the last cursor if the loop left early through an exception.
            cursor?.close()
        }
        return state.result()
    }

    /**
     * bytesDownloaded must be a numeric string, since it is parsed back to Long before formatting.
     */
    private fun reportProgress(progressPercent: String, bytesDownloaded: String, title: String, state: DownloadState) {
        state.size = DownloadFormatter.formatBytes(bytesDownloaded.toLong())
        state.progress = progressPercent
        state.title = title
    }
}
