/*
 * Runs face editing for a screen on background coroutines and reports results, busy state and
 * error codes through the observable fields. applyHairColor first builds a face rectangle from the
 * detector's landmarks and stores it in faceRect. It then asks the segmenter to recolour that
 * region. smoothSkin later reuses the same faceRect, together with the segmenter's skin mask, to
 * drive the smoothing library. setDetector must be called before applyHairColor, because landmark
 * lookups force non-null values.
 */
package face

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.image.BitmapParams
import app.image.FacePart
import app.support.ColorPalettes
import com.amnix.skinsmoothness.AmniXSkinSmooth
import com.caltefen.lovecollage.view.BitmapCallback
import com.caltefen.lovecollage.view.PhotoEditorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livedata.BillingLiveData
import segmentation.HairSegmenter
import vision.FaceLandmark
import vision.VisionDetector

class FaceViewModel : ViewModel() {
    val resultBitmap = BillingLiveData<Bitmap>()
    val savedBitmap = BillingLiveData<Bitmap>()
    val processing = BillingLiveData<Boolean>()
    val progress = BillingLiveData<Int>()
    val errorCode = BillingLiveData<Int>()
    private var detector: VisionDetector? = null
    /**
     * Set to null in onCleared, after which the safe calls in smoothSkin skip every smoothing
     * step.
     */
    private var skinSmoother: AmniXSkinSmooth? = AmniXSkinSmooth.getInstance()
    /**
     * Written only by computeFaceRect and kept from the last successful call, so smoothSkin
     * depends on an earlier applyHairColor.
     */
    private var faceRect: BitmapParams? = null
    /**
     * Only smoothSkin stores its coroutine here, so cancelJob cannot stop an applyHairColor
     * launch.
     */
    private var job: Job? = null
    private var cachedBitmap: Bitmap? = null

    override fun onCleared() {
        super.onCleared()
        Log.d("dddd", "face viewmodel cleared")
        skinSmoother = null
        cachedBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                cachedBitmap = null
            }
        }
    }

    /**
     * Both the detector and the returned pair are forced non-null, so a missing detector or
     * landmark throws.
     */
    private fun getLandmark(type: FaceLandmark): Pair<Int?, Int?> =
        detector!!.getLandmark(type)!!

    /**
     * Computes the region around the detected face (enlarged, much more for hair),
     * clamped to the bitmap. Posts error code 102 when no face bounds are available.
     */
    private fun computeFaceRect(part: FacePart?, colorized: Bitmap?): Boolean {
        var success = false
        val bounds = getLandmark(FaceLandmark.BOUND_BOX_WIDTH_HEIGHT)
        val (centerX, centerY) = getLandmark(FaceLandmark.BOUND_BOX_CENTER)
        // A zero centre x or a zero width is treated as no face and ends in error 102.
        if (centerX != 0 && bounds.first != 0) {
            val width = bounds.first
            val height = bounds.second
            // For example, width 100 gives 140 for most parts but 3000 for hair, which the
            // clamping below usually reduces to nearly the whole bitmap.
            val scaledWidth = if (part == FacePart.HAIR) {
                (width!! * 30.0f).toInt()
            } else {
                (width!! * 1.4f).toInt()
            }
            val scaledHeight = if (part == FacePart.HAIR) {
                (height!! * 30.0f).toInt()
            } else {
                (height!! * 1.4f).toInt()
            }
            val rawLeft = centerX?.let { it - scaledWidth / 2 }
            val rawTop = centerY?.let { it - scaledHeight / 2 }
            val rawRight = centerX?.let { it + scaledWidth / 2 }
            val rawBottom = centerY?.let { it + scaledHeight / 2 }
            // Negative edges clamp to 0, for example centre 50 with scaled width 140 gives rawLeft
            // -20, so left becomes 0.
            var left = if (rawLeft!! < 0) 0 else rawLeft
            var top = if (rawTop!! < 0) 0 else rawTop
            var right = if (rawRight!! < 0) 0 else rawRight
            var bottom = if (rawBottom!! < 0) 0 else rawBottom

            // Edges clamp to the last pixel index, so the stored width and height can stop one
            // pixel short of the bitmap edge.
            if (left >= colorized!!.width) {
                left = colorized.width - 1
            }
            success = true
            if (right >= colorized.width) {
                right = colorized.width - 1
            }
            if (top >= colorized.height) {
                top = colorized.height - 1
            }
            if (bottom >= colorized.height) {
                bottom = colorized.height - 1
            }
            faceRect = BitmapParams(left, top, right - left, bottom - top)
            return success
        }
        errorCode.postValue(102)
        return success
    }

    fun cancelJob() {
        Log.d("dddd", "cancel job")
        job?.cancel()
    }

    fun setDetector(detector: VisionDetector?) {
        this.detector = detector
    }

    fun applyHairColor(
        segmenter: HairSegmenter?,
        bitmap: Bitmap?,
        confidence: Float,
        color: String?,
        part: FacePart?,
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            // With no colour given, the recolour uses zeros for all three channels.
            val crgb = if (color == null) {
                doubleArrayOf(0.0, 0.0, 0.0)
            } else {
                val parsed = Color.parseColor(color)
                ColorPalettes.rgbToArray(Color.red(parsed), Color.green(parsed), Color.blue(parsed))
            }

            // On failure, computeFaceRect has already posted 102, and processing is left unchanged
            // here.
            if (!computeFaceRect(part, bitmap)) return@launch
            if (faceRect != null && bitmap != null && part != null) {
                val colorized = segmenter?.process(bitmap, 512, part, crgb, faceRect!!, confidence)
                resultBitmap.postValue(colorized)
                processing.postValue(false)
            }
        }
    }

    fun saveEditorPhoto(photoEditorView: PhotoEditorView?) {
        // Uses setValue, not postValue, so this must run on the main thread, as the callback also
        // assumes.
        processing.value = true
        photoEditorView?.saveAsBitmap(object : BitmapCallback {
            override fun onBitmapReady(bmp: Bitmap?) {
                Log.d("dddd", "saved bitmap w=${bmp?.width} h=${bmp?.height}")
                processing.value = false
                savedBitmap.value = bmp
            }
        })
    }

    fun smoothSkin(segmenter: HairSegmenter?, bitmap: Bitmap?, patchSize: Int) {
        val previous = job
        // Each call first waits for the previous smoothing job to finish cancelling and then
        // pauses 100 ms. With rapid repeated calls, only the latest one usually survives the
        // delay.
        job = viewModelScope.launch(Dispatchers.Default) {
            previous?.cancelAndJoin()
            delay(100)
            // The local copy lets the nullable field smart-cast for the rest of the block.
            val faceRect = faceRect
            if (faceRect != null && segmenter != null) {
                val mask = segmenter.getMask(FacePart.FACE_SKIN)
                val left = faceRect.posX
                val top = faceRect.posY
                val right = left + faceRect.width
                val bottom = top + faceRect.height

                // The order matters: store the input, initialise with the mask and rectangle
                // edges, run, uninitialise, and only then read the output.
                skinSmoother?.storeBitmap(bitmap, false)
                skinSmoother?.initSdk(mask, left, top, right, bottom)
                skinSmoother?.startFullBeauty(patchSize, 0.0f)
                skinSmoother?.unInitSdk()

                val result = skinSmoother?.getBitmap()
                resultBitmap.postValue(result)
                processing.postValue(false)
                return@launch
            }
            // Reached when there is no face rectangle or no segmenter; processing is not reset in
            // this case.
            errorCode.postValue(102)
        }
    }
}
