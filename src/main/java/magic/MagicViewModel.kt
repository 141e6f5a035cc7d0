/*
 * Runs segmentation and compositing work for photo editing on Dispatchers.Default and publishes
 * results with postValue to BillingLiveData fields: preview bitmaps, a composited background, a
 * loading flag, numeric status codes and a removal-done flag. Background replacement builds a mask
 * once, caches it in magicBitmap and reuses it on later calls. Object and people removal hand the
 * mask work to an ObjectSegmenter and post what it returns as the preview. onCleared recycles the
 * cached mask and frees the skin-smoothing instance's bitmap.
 */
package magic

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.image.BitmapMerger
import app.image.BitmapParams
import app.image.FacePart
import app.segment.ObjectSegmenter
import app.segment.TfliteMaskGenerator
import com.amnix.skinsmoothness.AmniXSkinSmooth
import com.caltefen.lovecollage.view.BitmapCallback
import com.caltefen.lovecollage.view.DrawingLayer
import livedata.BillingLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.filter.BitmapScaler

class MagicViewModel : ViewModel() {

    val previewBitmap = BillingLiveData<Bitmap>()
    val backgroundBitmap = BillingLiveData<Bitmap>()
    val loadingState = BillingLiveData<Boolean>()
    val errorCode = BillingLiveData<Int>()
    val removeDone = BillingLiveData<Boolean>()

    var processing = false

    private val skinSmooth by lazy { AmniXSkinSmooth.getInstance() }

    /**
     * Mask cached across processBackground calls; it is built only while null, so later calls
     * reuse it even with a different origBitmap until onCleared clears it.
     */
    private var magicBitmap: Bitmap? = null

    fun processBackground(
        backgroundSegmentationProcessor: TfliteMaskGenerator,
        origBitmap: Bitmap?,
        selectedPart: FacePart?,
        captureBitmap: Bitmap?,
        scaledBg: (bg: Bitmap) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            val bounds = DoubleArray(3)
            val destination = BitmapParams(0, 0, 513, 513)

            // If origBitmap is null nothing is built, and the origBitmap!! below throws inside the
            // try.
            if (magicBitmap == null) {
                origBitmap?.let { ob ->
                    magicBitmap = backgroundSegmentationProcessor.process(
                        ob,
                        513,
                        selectedPart!!,
                        bounds,
                        destination,
                        null
                    )
                    // The generated mask is enlarged by 1.5f before compositing.
                    magicBitmap = BitmapScaler.scale(magicBitmap, 1.5f)
                }
            }

            try {
                // The capture is stretched to the original's exact size, so a 1080x1920 original
                // forces a 1080x1920 background whatever the capture's aspect ratio.
                val scBackground =
                    Bitmap.createScaledBitmap(captureBitmap!!, origBitmap!!.getWidth(), origBitmap.getHeight(), true)

                backgroundBitmap.postValue(
                    BitmapMerger.composite(
                        scBackground,
                        origBitmap,
                        magicBitmap
                    )
                )
                // The callback runs on the Default dispatcher thread, not Main.
                scaledBg(scBackground)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Runs even after a caught exception, so the loading flag is cleared on failure too.
            loadingState.postValue(false)
        }
    }

    fun detectPeople(
        segmentor: ObjectSegmenter?,
        scaledBitmap: Bitmap
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            loadingState.postValue(true)

            val segmentBitmap = segmentor?.segment(scaledBitmap)

            loadingState.postValue(false)

            // A null segmenter or a null result posts code 3 and no preview; loading was already
            // cleared above.
            segmentBitmap ?: let {
                errorCode.postValue(3)
                return@launch
            }

            previewBitmap.postValue(segmentBitmap)
        }
    }

    fun removeObject(
        segmentor: ObjectSegmenter?,
        selBitmap: Bitmap?,
        drawBitmap: Bitmap,
        previously: Boolean
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            val srcBitmap = selBitmap!!

            /** Create scaled draw bitmap to match with selected bitmap */
            val scDrawBitmap = Bitmap.createScaledBitmap(
                drawBitmap,
                srcBitmap.getWidth(),
                srcBitmap.getHeight(),
                true
            )

            /** From the draw bitmap generate mask */
            val maskBitmap = segmentor?.buildMask(srcBitmap, scDrawBitmap, previously);
            scDrawBitmap.recycle()

            // removeDone and code 2 are posted even when maskBitmap is null because segmentor was
            // null.
            removeDone.postValue(true)
            errorCode.postValue(2)

            previewBitmap.postValue(maskBitmap)

            loadingState.postValue(false)
        }
    }

    fun removePeople(
        tflite: ObjectSegmenter?,
        coX: Float,
        coY: Float,
        previously: Boolean,
        currentBitmap: Bitmap
    ) {
        // Posted before launching, so observers see loading before segmentation starts.
        loadingState.postValue(true)

        viewModelScope.launch( Dispatchers.Default) {
            val bWand: Bitmap? = runSegmentation(
                previously, tflite, coX, coY
            )
            processing = false

            // Code 5 means no selection and code 4 means one was found; the preview is posted in
            // both cases, null included.
            if (bWand == null) {
                errorCode.postValue(5)
            } else {
                errorCode.postValue(4)
            }

            previewBitmap.postValue(bWand)

            loadingState.postValue(false)
        }
    }

    private fun runSegmentation(
        flag: Boolean,
        segmentor: ObjectSegmenter?,
        coX: Float,
        coY: Float
    ): Bitmap? {
        // A missing segmenter yields null, which removePeople reports as code 5.
        segmentor ?: return null

        val bWand = segmentor.extractSelection(
            coX,
            coY,
            true,
            false,
            flag
        )

        return bWand
    }

    fun saveBackground(mPhotoEditor: DrawingLayer, savedBitmap: (bitmap: Bitmap) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            mPhotoEditor.saveBitmap(object : BitmapCallback {
                override fun onBitmapReady(bitmap: Bitmap?) {
                    bitmap ?: return
                    // onBitmapReady may run on any thread, so savedBitmap is moved to Main; a null
                    // bitmap is dropped without notice.
                    viewModelScope.launch(Dispatchers.Main) {
                        savedBitmap(bitmap)
                    }
                }
            })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // skinSmooth is lazy, so this call creates the instance if it was never used.
        skinSmooth.freeBitmap()
        magicBitmap?.let{
            // The reference is cleared only when this code recycles the bitmap.
            if(!it.isRecycled) {
                it.recycle()
                magicBitmap = null
            }
        }
        Log.d("Magic", "magic view model onCleared()")
    }
}
