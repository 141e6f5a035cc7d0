/*
 * Runs a selected TFLite style model over an image and blends the result with the original for
 * display. initData decodes every image under the "art" asset folder on an IO coroutine and pairs
 * each with a model name to fill artList. applyFilter stores the source bitmap, runs the model off
 * the main thread, then hands that model's weight to alphaBlend. alphaBlend mixes the stored
 * source and result bitmaps and posts the mixed image to blendedBitmap. The source and result
 * bitmaps are shared fields, so alphaBlend needs applyFilter to have set both first.
 */
package art.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.segment.TfliteModelRunner
import java.io.IOException
import livedata.BillingLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ArtViewModel : ViewModel() {
    private var modelName = ""
    /**
     * Matched to asset images by position, so the order here must follow the order of files in the
     * "art" folder.
     */
    private val modelNames = arrayListOf(
        "delaunay_exp1_default_512_512.tflite",
        "kandinsky_exp1_default_512_512.tflite",
        "van_gog_exp2_sep_default_512_512.tflite",
        "car_512.tflite",
        "jesus_exp1_default_512_512.tflite",
        "fire_exp1_default_512_512.tflite",
        "kandinskyw_exp1_default_512_512.tflite",
        "cat_exp1_default_512_512.tflite",
        "delaunay_triang_exp1_default_512_512.tflite",
        "girl_and_sea_exp1_default_512_512.tflite",
        "hay_exp1_default_512_512.tflite",
        "impress_exp1_default_512_512.tflite",
        "in_yan_exp1_default_512_512.tflite",
        "round_psycho_exp2_default_512_512.tflite",
        "van_gog2_exp1_default_512_512.tflite",
    )

    // Blend weight of the filtered result for each model
    val modelWeights = mapOf(
        "delaunay_exp1_default_512_512.tflite" to 0.6f,
        "kandinsky_exp1_default_512_512.tflite" to 0.6f,
        "van_gog_exp2_sep_default_512_512.tflite" to 0.7f,
        "car_512.tflite" to 0.9f,
        "jesus_exp1_default_512_512.tflite" to 0.6f,
        "fire_exp1_default_512_512.tflite" to 0.8f,
        "kandinskyw_exp1_default_512_512.tflite" to 0.6f,
        "cat_exp1_default_512_512.tflite" to 1f,
        "delaunay_triang_exp1_default_512_512.tflite" to 0.4f,
        "girl_and_sea_exp1_default_512_512.tflite" to 1f,
        "hay_exp1_default_512_512.tflite" to 0.7f,
        "impress_exp1_default_512_512.tflite" to 0.8f,
        "in_yan_exp1_default_512_512.tflite" to 0.8f,
        "round_psycho_exp2_default_512_512.tflite" to 0.6f,
        "van_gog2_exp1_default_512_512.tflite" to 0.8f,
    )

    var busy = false
    private var sourceBitmap: Bitmap? = null
    private var resultBitmap: Bitmap? = null

    val artList = BillingLiveData<List<ArtData>>()
    val loading = BillingLiveData<Boolean>()
    @JvmField
    val blendedBitmap = BillingLiveData<Bitmap>()

    var selectedModel: String? = null

    /**
     * Draws the source and the filtered result onto a new transparent canvas, both with ADD mode,
     * so their scaled colours sum; alpha is the result's share, and the source gets the rest.
     */
    fun alphaBlend(alpha: Float) {
        viewModelScope.launch(Dispatchers.Default) {
            // Without a source bitmap nothing is posted, and resultBitmap is asserted non-null
            // below, so applyFilter must have set both.
            if (sourceBitmap != null) {
                val b2 = Bitmap.createBitmap(sourceBitmap!!.width, sourceBitmap!!.height, Bitmap.Config.ARGB_8888)
                val c = Canvas(b2)
                val paint1 = Paint()
                paint1.isAntiAlias = true
                paint1.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                // With alpha 0.5, the source gets (255 * 0.5).toInt() = 127 and the result also
                // gets 127.
                val z = (255 * (1 - alpha)).toInt()
                paint1.alpha = z
                c.drawBitmap(sourceBitmap!!, 0f, 0f, paint1)

                val paint2 = Paint()
                paint2.alpha = (255 * alpha).toInt()
                paint2.isAntiAlias = true
                paint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                c.drawBitmap(resultBitmap!!, 0f, 0f, paint2)

                blendedBitmap.postValue(b2)
            }
        }
    }

    /**
     * The source is stored before the coroutine starts, while resultBitmap is assigned only after
     * the model returns, just before the blend reads it.
     */
    fun applyFilter(artProcess: TfliteModelRunner, b: Bitmap, modelName: String) {
        this.modelName = modelName
        sourceBitmap = b
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)
            // The car model is routed to runSignedRange, and every other model goes to
            // runUnitRange.
            resultBitmap = if (modelName == "car_512.tflite") {
                artProcess.runSignedRange(b, modelName)
            } else {
                artProcess.runUnitRange(b, modelName)
            }
            // The model's weight becomes the result's share in the blend: car_512 gets 0.9, so the
            // source keeps about a tenth.
            val weight = modelWeights[modelName]!!
            alphaBlend(weight)
            loading.postValue(false)
        }
    }

    fun initData(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val assets = context.assets
            val list = arrayListOf<ArtData>()
            try {
                val files = assets?.list("art")
                // The i-th asset file gets the i-th model name, so more files than names throws
                // IndexOutOfBoundsException, which the IOException catch does not handle.
                for (i in files!!.indices) {
                    val input = assets.open("art/${files[i]}")
                    val artBitmap = input.use { BitmapFactory.decodeStream(it) }
                    list.add(ArtData(artBitmap, modelName = modelNames[i]))
                }
                // The list is posted only once every file has decoded; an IOException part-way
                // skips the post and leaves artList unchanged.
                artList.postValue(list)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
