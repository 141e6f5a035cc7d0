package app.support

import android.graphics.Bitmap

/**
 * The copy keeps the source's config and mutability.
 */
fun Bitmap.copyBitmap(): Bitmap = copy(this.config ?: Bitmap.Config.ARGB_8888, this.isMutable)

/**
 * Negates the contains check on "DCIM/Screenshot".
 */
fun String.isNotScreenshot() = !this.contains("DCIM/Screenshot", false)
