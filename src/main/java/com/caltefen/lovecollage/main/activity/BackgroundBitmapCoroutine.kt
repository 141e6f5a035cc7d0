/*
 * Loads the image file at the given path, reads its EXIF orientation and rotates the bitmap to
 * match, then posts the result to the model downloader's preview data. It then launches a
 * main-thread coroutine that hides the loading indicator.
 */
package com.caltefen.lovecollage.main.activity

import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.lifecycleScope
import app.support.DensityUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.exifinterface.media.ExifInterface
import java.io.File

internal fun BackgroundBitmapCoroutine(path: String, editImageActivity: EditImageActivity) {
    try {
        val imageUri = Uri.fromFile(File(path))
        val bitmap = MediaStore.Images.Media.getBitmap(editImageActivity.contentResolver, imageUri)
        // When no orientation tag exists, ORIENTATION_NORMAL is used. A null stream fails the
        // non-null assertion, and like any exception here it lands in the catch block, which
        // prints it and skips every later step, including the launch.
        val orientation = editImageActivity.contentResolver.openInputStream(imageUri)!!.use { inputStream ->
            ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val normalSizeBitmap = DensityUtil.rotateBitmap(bitmap, orientation)
        // If rotation yields null, nothing is posted, but loading is still hidden below.
        normalSizeBitmap?.let {
            val mosaicModelDownloader = EditImageActivity.getModelDownloader(editImageActivity)
            mosaicModelDownloader?.previewBitmapData?.postValue(normalSizeBitmap)
        }
        editImageActivity.lifecycleScope
            .launch(Dispatchers.Main) {
                BackgroundSaveCoroutine(editImageActivity)
            }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
