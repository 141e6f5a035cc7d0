package download

import android.app.DownloadManager
import android.database.Cursor
import java.util.Locale

object DownloadFormatter {
    /** The download's title column, or "" when the row has none. */
    fun formatTitle(cursor: Cursor): String {
        val index = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
        return if (index >= 0) cursor.getString(index) ?: "" else ""
    }

    /** Bytes as B, KB or MB with one decimal, e.g. 1536 -> "1.5 KB". */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
