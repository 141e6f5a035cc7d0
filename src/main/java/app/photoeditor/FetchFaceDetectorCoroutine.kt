/*
 * A suspend function object for a coroutine scope that builds a face detector for the dialog and
 * scales the default bitmap to the GL view's render viewport size. It then runs detection on the
 * scaled bitmap and hands the detector to the view model. Results come back through
 * FaceDetectCallback, and any exception is only logged.
 */
package app.photoeditor

import android.graphics.Bitmap
import android.util.Log
import facedetection.FaceDetector
import kotlinx.coroutines.CoroutineScope

internal class FetchFaceDetectorCoroutine(private val dialog: SelfieDialog): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // landmarks is assigned first, so a later exception leaves landmarks set while
            // viewModel.faceDetector is not updated.
            dialog.landmarks = FaceDetector(dialog.requireContext(), false, FaceDetectCallback(dialog))
            Log.d("dddd", "fd scale to w=" + dialog.glView!!.renderViewport.width + " h=" + dialog.glView!!.renderViewport.height)
            dialog.originalBitmap = Bitmap.createScaledBitmap(dialog.defaultBitmap!!, dialog.glView!!.renderViewport.width, dialog.glView!!.renderViewport.height, true)
            dialog.landmarks?.process(dialog.originalBitmap)
            dialog.viewModel?.faceDetector = dialog.landmarks
        }
        catch(e:Exception)
        {
            Log.d("error", e.localizedMessage ?: e.toString())
        }
    }
}
