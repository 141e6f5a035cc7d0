package download

import android.app.DownloadManager

/**
 * One system download that DownloadWorker follows: its DownloadManager id and what the worker
 * last reported (formatted size, percent, title).
 */
class DownloadState(
    private val downloadId: Long,
    val isCancellable: Boolean = true,
    private val manager: DownloadManager? = null
) {
    var size: String = ""
    var progress: String = "0"
    var title: String = ""

    fun id(): Long = downloadId

    /** "Completed" once the manager reports the download successful, else its status name. */
    fun result(): String {
        val cursor = manager?.query(DownloadManager.Query().setFilterById(downloadId)) ?: return "Unknown"
        cursor.use {
            if (!it.moveToFirst()) return "Unknown"
            return when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> "Completed"
                DownloadManager.STATUS_FAILED -> "Failed"
                DownloadManager.STATUS_PAUSED -> "Paused"
                else -> "Running"
            }
        }
    }
}
