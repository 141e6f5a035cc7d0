package events

import android.graphics.Bitmap

/** A tool dialog's result bitmap; isPremium marks a result made with a locked feature. */
data class EditResult(val bitmap: Bitmap?, val isPremium: Boolean)
