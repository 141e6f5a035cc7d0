package app.support

import android.graphics.Bitmap
import ke.u

/**
 * The copy keeps the source's config and mutability.
 */
fun Bitmap.copyBitmap(): Bitmap = copy(this.config, this.isMutable)

/**
 * Negates the u check on "DCIM/Screenshot".
 */
fun String.isNotScreenshot() = !this.u("DCIM/Screenshot", false)
