/*
 * Runs face-based edits on a bitmap in background coroutines and publishes the results, the
 * loading flag, progress and error codes through observable live values. Hair-colour and skin
 * edits first read the detector's box size and centre and build a clamped rectangle in faceRect,
 * then pass it to the segmenter or the skin smoother. If no face is found, error code 102 is
 * posted. applyBokeh stores a scaled segmenter mask in sourceBitmap, and applyBlur blends a
 * blurred copy with the original through it. faceDetector must be set before any face-dependent
 * call.
 */
package app.photoeditor

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.image.BitmapMerger
import app.image.BitmapParams
import app.image.FacePart
import app.support.ColorPalettes
import com.amnix.skinsmoothness.AmniXSkinSmooth
import com.caltefen.lovecollage.view.BitmapCallback
import com.caltefen.lovecollage.view.PhotoEditorView
import livedata.BillingLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import segmentation.HairSegmenter
import ui.filter.BitmapScaler
import vision.FaceLandmark
import vision.VisionDetector

class SelfieViewModel : ViewModel() {

    /**
     * Values are posted from worker coroutines with postValue. saveEditedBitmap uses
     * value/setValue, so it must run on the main thread.
     */
    val processedBitmap = BillingLiveData<Bitmap?>()
    val savedBitmap = BillingLiveData<Bitmap?>()
    val loadingState = BillingLiveData<Boolean>()
    val progress = BillingLiveData<Int>()
    /**
     * 102 is posted when no face bounds are found, and when smoothSkin runs without a faceRect.
     */
    val errorCode = BillingLiveData<Int>()

    /**
     * Set to null in onCleared, so later smoother calls become no-ops through the safe calls.
     */
    private var smoother: AmniXSkinSmooth? = AmniXSkinSmooth.getInstance()
    /**
     * Holds the mask from applyBokeh. applyBlur passes it as the compositing mask, and onCleared
     * recycles it.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Shared by the hair, skin and smoothing paths. A failed updateFaceRect leaves the previous
     * rectangle in place.
     */
    private var faceRect: BitmapParams? = null
    /**
     * Tracks only the latest smoothSkin coroutine, which cancelJob and the next smoothSkin cancel.
     */
    private var job: Job? = null

    var faceDetector: VisionDetector? = null

    /**
     * Example for a non-hair part: a 100x120 box centred at (200,300) scales by 1.4 to 140x168,
     * giving left 130, top 216, right 270 and bottom 384, so faceRect is (130,216,140,168). Hair
     * scales the box by 30, so its edges are usually clamped to the image borders.
     */
    private fun updateFaceRect(part: FacePart?, bitmap: Bitmap?): Boolean {
        val faceWidth: Int
        val faceHeight: Int
        var result = false
        val size: Pair<Int?, Int?> = getFaceBounds(FaceLandmark.BOUND_BOX_WIDTH_HEIGHT)
        val center: Pair<Int?, Int?> = getFaceBounds(FaceLandmark.BOUND_BOX_CENTER)
        val (centerx, centery) = center
        // A zero centre x or zero width is treated as no face.
        if (centerx != 0 && size.first != 0) {
            // hair needs a far larger area around the face than the skin does
            if (part == FacePart.HAIR) {
                faceWidth = (size.first!! * 30.0f).toInt()
                faceHeight = (size.second!! * 30.0f).toInt()
            } else {
                faceWidth = (size.first!! * 1.4f).toInt()
                faceHeight = (size.second!! * 1.4f).toInt()
            }

            var left = centerx?.minus(faceWidth / 2)
            var top = centery?.minus(faceHeight / 2)
            var right = centerx?.plus(faceWidth / 2)
            var bottom = centery?.plus(faceHeight / 2)
            // Each edge is clamped to 0..width-1 or 0..height-1. This keeps left≤right and
            // top≤bottom, so the stored width and height are never negative.
            if (left!! < 0)
                left = 0
            if (top!! < 0)
                top = 0
            if (right!! < 0)
                right = 0
            if (bottom!! < 0)
                bottom = 0
            result = true
            if (left >= bitmap!!.width)
                left = bitmap.width -1
            if (right >= bitmap.width)
                right = bitmap.width -1
            if (top >= bitmap.height)
                top = bitmap.height -1
            if (bottom >= bitmap.height)
                bottom = bitmap.height -1
            faceRect = BitmapParams(left, top, right - left, bottom - top)

        } else {
            // no face found
            errorCode.postValue(102)
        }

        return result
    }

    private fun getFaceBounds(
        location: FaceLandmark
    ): Pair<Int?, Int?> {
        // Throws if faceDetector is unset or the landmark lookup returns null.
        return faceDetector!!.getLandmark(location)!!
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("dddd", "selfie viewmodel cleared")
        smoother = null
        val faceRect = sourceBitmap
        if (faceRect != null) {
            if (!faceRect.isRecycled) {
                faceRect.recycle()
                sourceBitmap = null
            }
        }
    }

    /**
     * Segments at 513 with a fixed 513x513 mask rectangle and an all-zero colour. applyBlur starts
     * its own coroutine, so progress 5 and loading=false are posted before the blurred result
     * arrives.
     */
    fun applyBokeh(segment: HairSegmenter?, bitmap: Bitmap?, part: FacePart?) {
        viewModelScope.launch(Dispatchers.IO) {

            val faceRectangel = DoubleArray(3)
            val maskRect = BitmapParams(0, 0, 513,513)
            val maskBitmap = segment!!.process(bitmap!!, 513, part!!,faceRectangel, maskRect, null)
            sourceBitmap = BitmapScaler.scale(maskBitmap, 4.0f)
            applyBlur(10,bitmap)
            progress.postValue(Integer.valueOf(5))
            loadingState.postValue(false)
        }
    }


    fun cancelJob() {
        Log.d("dddd", "cancel job")
        job?.cancel()
    }

    fun saveEditedBitmap(photoEditor1: PhotoEditorView?) {
        loadingState.value = true
        if (photoEditor1 != null) {
            photoEditor1.saveAsBitmap(object : BitmapCallback {
                override fun onBitmapReady(bitmap: Bitmap?) {
                    Log.d("dddd", "saved bitmap w=" + bitmap?.getWidth() + " h=" + bitmap?.getHeight())
                    loadingState.setValue(false)
                    savedBitmap.setValue(bitmap)
                }
            })
        }
    }

    /**
     * Needs sourceBitmap from applyBokeh as the mask. It passes 0.5f and the intensity to
     * BitmapScaler.blur.
     */
    fun applyBlur(intensity: Int, bitmap: Bitmap?) {

        viewModelScope.launch(Dispatchers.Default) {
            Log.d("dddd", "intens:$intensity")
            val blurred = BitmapScaler.blur(bitmap, 0.5f, intensity)
            processedBitmap.postValue(BitmapMerger.compositeInto(blurred, bitmap!!, sourceBitmap))
        }
    }

    /**
     * A null colour becomes RGB (0,0,0). A non-null colour must be in a format Color.parseColor
     * accepts, or it throws. The level is passed straight to the segmenter.
     */
    fun applyHairColor(segment: HairSegmenter?, bitmap: Bitmap?, level: Float, color: String?, part: FacePart?) {

        viewModelScope.launch(Dispatchers.IO) {

            val rgbOrigin: DoubleArray

            if (color == null)
                rgbOrigin   = doubleArrayOf(0.0, 0.0, 0.0)
            else {
                val colorVal    = Color.parseColor(color)
                rgbOrigin = ColorPalettes.rgbToArray(
                    Color.red(colorVal),
                    Color.green(colorVal),
                    Color.blue(colorVal)
                )
            }
            // A failed face detection stops the work below.
            if (!updateFaceRect(part, bitmap)) return@launch
            var maskBitmap: Bitmap? = null
            faceRect?.let {
                if (bitmap != null && part != null) {
                    maskBitmap = segment?.process(bitmap, 512, part, rgbOrigin, it, level)
                    processedBitmap.postValue(maskBitmap)
                    loadingState.postValue(false)
                }
            }
        }
    }

    /**
     * First segments FACE_SKIN so the segmenter holds the skin mask, which smoothSkin then reads
     * with getMask.
     */
    fun applyFaceSkin(segmentor: HairSegmenter?, bitmap: Bitmap?, intensity: Int) {
        viewModelScope.launch(Dispatchers.IO) {

            val tempFaceSource = DoubleArray(3)
            if (!updateFaceRect(FacePart.FACE_SKIN, bitmap)) return@launch
            val mask = faceRect ?: return@launch
            segmentor?.process(bitmap!!, 512, FacePart.FACE_SKIN, tempFaceSource, mask, null)
            smoothSkin(segmentor, bitmap, intensity)
        }
    }

    /**
     * Each call cancels and waits for the previous smoothing job. The cancellable 100 ms delay
     * lets rapid repeated calls, such as slider moves, collapse so only the last one runs.
     */
    fun smoothSkin(segmentor: HairSegmenter?, bitmap: Bitmap?, level: Int) {
        val previous = job
        job = viewModelScope.launch(Dispatchers.IO) {
            previous?.cancelAndJoin()
            delay(100)
            faceRect?.let { rect ->
                segmentor?.let {
                    val mask = it.getMask(FacePart.FACE_SKIN)
                    val posx = rect.posX
                    val posy = rect.posY
                    // The smoother takes corner coordinates, so the end is the start plus the
                    // size. For example, posX 130 and width 140 give endx 270.
                    val endx = posx + rect.width
                    val endy = posy + rect.height

                    // The calls run in order: store the bitmap, initialise with the mask and area,
                    // apply the smoothing level, release, then read the result.
                    smoother?.storeBitmap(bitmap, false)
                    smoother?.initSdk(mask, posx, posy, endx, endy)
                    smoother?.startFullBeauty(level,0f)
                    smoother?.unInitSdk()
                    processedBitmap.postValue(smoother?.getBitmap())
                    loadingState.postValue(false)
                }
            } ?: run {
                errorCode.postValue(102)
            }
        }
    }

}
