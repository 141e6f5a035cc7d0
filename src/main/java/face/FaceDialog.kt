/*
 * Sets up a face-editing view from the dialog's bitmaps and runs face detection on them, keeping
 * all shared state on the dialog (scale, detector, deform filter, cached bitmap). Once the GL
 * surface exists, the stored bitmap is loaded and a job queued on the GL thread computes a fit
 * scale and centring offsets. That job then builds a deform filter sized to the on-screen image
 * and resizes the overlay view to the render viewport. Face detection runs on a copy of the
 * default bitmap scaled to the viewport, retrying until the detector reports a result or fails.
 * FunctionObserver adapts a lambda into a LiveData Observer.
 */
package face

import android.graphics.Bitmap
import android.util.Log
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.caltefen.fitpix.R
import app.gl.ImageRenderer2
import com.caltefen.lovecollage.view.PhotoEditorView
import facedetection.FaceDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.FunctionAdapter
import org.wysaid.nativePort.CGEDeformFilterWrapper
import vision.FaceLandmark

class FaceGlSurfaceCallback(private val dialog: FaceDialog) :
    ImageRenderer2.SurfaceCreatedCallback {
    private fun center(dialog: FaceDialog) {
        Log.d("dddd", "face gl surface event")
        var width = dialog.defaultBitmap!!.width.toFloat()
        var height = dialog.defaultBitmap!!.height.toFloat()
        // The smaller ratio lets the whole bitmap fit, e.g. a 2000x1000 bitmap in a 1000x1000
        // viewport gives min(0.5, 1.0) = 0.5.
        dialog.scale = Math.min(
            dialog.glSurfaceView?.renderViewport!!.width / width,
            dialog.glSurfaceView?.renderViewport!!.height / height
        )
        // Offsets that centre the bitmap's aspect ratio within the render viewport
        val ratio = width / height
        // With ratio 2 in a 1000x1000 viewport, offsetX = (1000*2 - 1000)/2 = 500 and offsetY =
        // (1000/2 - 1000)/2 = -250, so one offset is positive and the other negative or zero.
        val offsetX = (dialog.glSurfaceView?.renderViewport?.height!! * ratio - dialog.glSurfaceView?.renderViewport?.width!!) / 2f
        val offsetY = (dialog.glSurfaceView?.renderViewport?.width!! / ratio - dialog.glSurfaceView?.renderViewport?.height!!) / 2f
        dialog.view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.setOffset(offsetX, offsetY)
        Log.d("dddd", "scale = " + dialog.scale)
        Log.d("dddd", "bwith = " + dialog.defaultBitmap!!.width)
        Log.d("dddd", "bheight = " + dialog.defaultBitmap!!.height)
        Log.d("dddd", "with = " + dialog.glSurfaceView?.renderViewport?.width)
        Log.d("dddd", "height = " + dialog.glSurfaceView?.renderViewport?.height)
        // Detector setup is requested only while the dialog has none.
        if (dialog.detector == null) {
            dialog.fetchFaceDetector()
        }
        val rs = dialog.scale
        // The image is only ever shrunk, never enlarged: 800x600 at scale 1.25 stays 800x600,
        // while at scale 0.5 it becomes 400x300.
        if (rs < 1.0f) {
            width *= dialog.scale
            height *= dialog.scale
        }
        dialog.deformFilter = CGEDeformFilterWrapper.create(width.toInt(), height.toInt(), 10f)
        // If the native filter could not be created, the image handler is left without a filter.
        if (dialog.deformFilter != null) {
            dialog.deformFilter!!.setUndoSteps(20000)
            val handler = dialog.glSurfaceView?.imageHandler!!
            handler.setFilterWithAddres(dialog.deformFilter!!.nativeAddress)
            handler.processFilters()
        }
        // The layout change is posted to the view because this method runs inside a GL-thread
        // event.
        dialog.view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.post {
            val lp = RelativeLayout.LayoutParams(
                dialog.glSurfaceView?.renderViewport!!.width,
                dialog.glSurfaceView?.renderViewport!!.height
            )
            lp.addRule(RelativeLayout.CENTER_IN_PARENT)
            dialog.view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.layoutParams = lp
        }
    }

    override fun onSurfaceCreated() {
        Log.d("dddd", "face gl surface created")
        // The bitmap is set first, and centring is queued to run on the GL thread where
        // renderViewport is read.
        dialog.glSurfaceView?.setImageBitmap(dialog.storedBitmap)
        dialog.glSurfaceView?.queueEvent { center(dialog) }
    }
}

internal class FaceDetectCoroutine(private val dialog: FaceDialog) : Runnable {

    class FaceDetectCallback(private val dialog: FaceDialog) :
        FaceDetector.FaceDetectorListener {

        /**
         * Reprocesses the same cached bitmap on the main dispatcher, tied to the view lifecycle.
         */
        private fun faceSuccess(dialog: FaceDialog) {
            dialog.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                dialog.detector?.process(dialog.cachedBitmap)
            }
        }

        override fun onSuccess() {
            val endX = dialog.detector!!.getLandmark(FaceLandmark.NUM_FACES)!!
            // Detection counts as finished unless the NUM_FACES pair is exactly (0, 1); that pair
            // instead triggers a retry 500 ms later.
            if (endX.first != 0 || endX.second != 1) {
                dialog.detector?.stop()
                dialog.logEventOf("face_face_detect_success")
                dialog.viewModel?.processing?.value = false
            } else {
                // Run the detector again on the same bitmap after a short delay
                dialog.view?.findViewById<PhotoEditorView>(R.id.photoEditorView)?.postDelayed({ faceSuccess(dialog) }, 500)
            }
        }

        /**
         * Failure performs the same cleanup as success but logs a different event.
         */
        override fun onFailure() {
            dialog.detector?.stop()
            dialog.logEventOf("face_face_detect_failure")
            dialog.viewModel?.processing?.value = false
        }
    }

    override fun run() {
        try {
            val context = dialog.requireContext()
            val callback = FaceDetectCallback(dialog)
            dialog.detector = FaceDetector(context, true, callback)
            Log.d("dddd", "fd scale to w=" + dialog.glSurfaceView!!.renderViewport.width + " h=" + dialog.glSurfaceView!!.renderViewport.height)
            // The detector sees the image at viewport size, not at the bitmap's own size.
            dialog.cachedBitmap = Bitmap.createScaledBitmap(
                dialog.defaultBitmap!!,
                dialog.glSurfaceView!!.renderViewport.width,
                dialog.glSurfaceView!!.renderViewport.height,
                true
            )
            dialog.detector?.process(dialog.cachedBitmap)
            dialog.viewModel?.setDetector(dialog.detector)
        } catch (e: Exception) {
            Log.d("error", e.localizedMessage ?: e.toString())
        }
    }
}

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(p1: T) {
        function.invoke(p1)
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashing go through the wrapped function, so two wrappers around the same
        // lambda are equal and hash alike.
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun getFunctionDelegate(): Function<*> =
        function
}
