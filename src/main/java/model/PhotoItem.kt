package model

import android.net.Uri
import java.util.Date

/**
 * One photo offered by the picker: its media store id (1 for photos returned by the system
 * gallery), its file path when known, when it was taken or added, and its content uri.
 */
data class PhotoItem(val id: Long, val path: String?, val date: Date, val uri: Uri)
