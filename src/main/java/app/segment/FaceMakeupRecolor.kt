/*
 * Recolours face parts of a bitmap inside a rectangle (posX, posY, width, height) using two
 * TensorFlow Lite segmentation models run on that crop. process is the entry point. It stores the
 * rectangle size, runs the needed model once, and caches the model output together with a bitmap
 * to read source pixels from. Later calls reuse that cache and skip the model. paintRegion walks
 * every pixel of the rectangle, and paintPixel turns the cached model output into a 0..255
 * coverage value, then recolours by FacePart through brightenEyes, recolorTeeth, recolorBrows or a
 * Lab blend, writing into the caller's bitmap. regionWidth and regionHeight must be set by process
 * before any painting, because every coordinate mapping divides by them.
 */
package app.segment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.core.graphics.ColorUtils
import app.image.BitmapParams
import app.image.FacePart
import app.image.ModelFileUtil
import app.image.crop
import segmentation.HairSegmenter
import java.io.IOException
import java.nio.MappedByteBuffer
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class FaceMakeupRecolor(context: Context) :
    HairSegmenter() {
    private val context = context
    /**
     * Created from a mapped model file and closed immediately after its single run in process.
     */
    private var interpreter: Interpreter? = null
    private var modelReady = false
    /**
     * Hair model output of shape 1x512x512x3, filled once and then reused by every later HAIR
     * call.
     */
    private var hairBuffer: TensorBuffer? = null
    /**
     * 512x512 scaled face crop that computeAverages samples colours from.
     */
    private var maskBitmap512: Bitmap? = null
    /**
     * Bitmap cached on the first non-hair call; later non-hair calls read source pixels from it.
     */
    private var skinBitmap: Bitmap? = null
    private var hairBitmap: Bitmap? = null
    private var imageWidth = 0
    private var imageHeight = 0
    private var regionWidth = 0
    private var regionHeight = 0
    /**
     * Average RGB colours, computed lazily and reset to null after each model run.
     */
    private var mouthAverage: IntArray? = null
    private var skinAverage: IntArray? = null
    /**
     * In the shown code only its size (512) is used, as the loop bound in computeAverages and
     * getMask.
     */
    private val mask512 = Array(512) {
        FloatArray(
            512
        )
    }

    /**
     * Face model class scores indexed [x][y][class] over a 256x256 grid with 8 classes, filled in
     * process.
     */
    private val classProbs = Array(256) {
        Array(
            256
        ) { FloatArray(8) }
    }

    /**
     * Shared 512x512 buffer that getMask overwrites and returns on every call.
     */
    private val maskBytes = ByteArray(512 * 512)

    // Soft-light blend on the L channel, linear blend on a and b.
    private fun blendLab(labA: DoubleArray, labB: DoubleArray, f: Double): DoubleArray {
        val outLab = DoubleArray(3)
        // Soft-light result scaled back to L in 0..100, mixed with the original L by f; for
        // example, f = 0 returns labA unchanged.
        outLab[0] = soflight(labA[0] / 100.0, labB[0] / 100.0) * 100.0 * f + labA[0] * (1.0 - f)
        outLab[1] = labB[1] * f + labA[1] * (1.0 - f)
        outLab[2] = labB[2] * f + labA[2] * (1.0 - f)
        return outLab
    }

    private fun scaleProduct(a: Double, b: Double, c: Double): Double {
        return c * a * b
    }

    /**
     * For a below 0.5 this gives 2ab, otherwise 1 - 2(1-a)(1-b); with b = 1 and a = 0.3 the result
     * is 0.6, and any a at or above 0.5 gives 1.
     */
    private fun soflight(a: Double, b: Double): Double {
        return if (a < 0.5) scaleProduct(a, b, 2.0) else screen(a, b, 2.0)
    }

    private fun screen(a: Double, b: Double, c: Double): Double {
        return 1.0 - c * (1.0 - a) * (1.0 - b)
    }

    // Averages the colours of skin (class 1) and mouth (class 5) pixels.
    private fun computeAverages() {
        var skinCount = 0
        var mouthCount = 0
        var totalR = 0
        var totalG = 0
        var totalB = 0
        var mouthR = 0
        var mouthG = 0
        var mouthB = 0
        // Walks the 512x512 grid and maps each point to the 256 grid; with a 512-wide
        // maskBitmap512 the divisor is 2, so (301, 100) reads classProbs[150][50].
        for (value in 0 until mask512.size) {
            for (value1 in 0 until mask512.size) {
                val factW = maskBitmap512?.width ?: 0
                val factH = maskBitmap512?.height ?: 0
                val newW = (value / (factW / 256f)).toInt()
                val newH = (value1 / (factH / 256f)).toInt()
                // The 0.1 cutoff is lower than the part thresholds, and one pixel can count
                // towards both skin and mouth.
                if (classProbs.get(newW).get(newH).get(1) > 0.1f) {
                    val c = maskBitmap512?.getPixel(value, value1) ?: 0
                    totalR += Color.red(c)
                    totalG += Color.green(c)
                    totalB += Color.blue(c)
                    skinCount++
                }

                if (classProbs.get(newW).get(newH).get(5) > 0.1f) {
                    val c = maskBitmap512?.getPixel(value, value1) ?: 0
                    mouthR += Color.red(c)
                    mouthG += Color.green(c)
                    mouthB += Color.blue(c)
                    mouthCount++
                }
            }
        }
        // Defaults to grey 100,100,100 when a class has no pixel above 0.1, so recolorBrows always
        // has a colour to measure against.
        mouthAverage =
            intArrayOf(100, 100, 100)
        skinAverage =
            intArrayOf(100, 100, 100)
        if (mouthCount > 0) {
            mouthAverage!![0] = mouthR / mouthCount
            mouthAverage!![1] = mouthG / mouthCount
            mouthAverage!![2] = mouthB / mouthCount
        }
        if (skinCount > 0) {
            // Integer division; the sums cannot overflow Int, since at most 512*512*255 is about
            // 66.8 million.
            skinAverage!![0] = totalR / skinCount
            skinAverage!![1] = totalG / skinCount
            skinAverage!![2] = totalB / skinCount
        }
        Log.e(
            "tfliteSupport",
            "avgSkin:" + skinAverage!!.get(0) + " " + skinAverage!!.get(1) + " " + skinAverage!!.get(
                2
            )
        )
        Log.e(
            "tfliteSupport",
            "avgMouth:" + mouthAverage!!.get(0) + " " + mouthAverage!!.get(1) + " " + mouthAverage!!.get(
                2
            )
        )
    }

    // The further a pixel is from the average skin colour, the stronger the recolouring.
    private fun recolorBrows(pixel: Int, targetLab: DoubleArray, alpha: Double): Int {
        // Computes the averages lazily on first use after a model run.
        if (skinAverage == null) computeAverages()
        val skinLab = DoubleArray(3)
        ColorUtils.RGBToLAB(
            skinAverage!!.get(0),
            skinAverage!!.get(1),
            skinAverage!!.get(2),
            skinLab
        )
        val lab = DoubleArray(3)
        ColorUtils.RGBToLAB(Color.red(pixel), Color.green(pixel), Color.blue(pixel), lab)
        // Distance in Lab space from the average skin colour.
        val diff = ColorUtils.distanceEuclidean(lab, skinLab)
        val w = diff / 30.0
        // Pixels close to skin get a weaker weight: a distance of 15 gives w 0.5, so half of
        // alpha, and any distance of 30 or more gives full alpha.
        val alpha2 = Math.min(w, 1.0) * alpha
        lab[0] = soflight(lab[0] / 100.0, targetLab[0] / 100.0) * 100.0 * alpha2 + lab[0] * (1.0 - alpha2)
        lab[1] = targetLab[1] * alpha2 + lab[1] * (1.0 - alpha2)
        lab[2] = targetLab[2] * alpha2 + lab[2] * (1.0 - alpha2)
        return ColorUtils.LABToColor(lab[0], lab[1], lab[2])
    }

    private fun paintRegion(
        handle: Int, layer: Bitmap, color: DoubleArray, type: FacePart,
        alpha: Bitmap?, src: Int, dst: Int, alphaFactor: Float?,
    ) {
        // Skin is never painted here, so a FACE_SKIN call only runs the model and caches its
        // output.
        if (type == FacePart.FACE_SKIN) {
            return
        }
        // Loops i over the rectangle width and j over its height; src and dst carry posX and posY
        // so paintPixel can address the full bitmap.
        for (i in 0 until regionWidth) {
            for (j in 0 until regionHeight) {
                if (type == FacePart.HAIR) paintPixel(
                    handle,
                    i,
                    j,
                    layer,
                    color,
                    type,
                    alpha,
                    src,
                    dst,
                    alphaFactor
                )
                else paintPixel(
                    handle,
                    i,
                    j,
                    layer,
                    color,
                    type,
                    alpha,
                    src,
                    dst,
                    alphaFactor
                )
            }
        }
    }

    private fun paintPixel(
        handle: Int,
        x: Int,
        y: Int,
        layer: Bitmap,
        color: DoubleArray,
        type: FacePart,
        alpha: Bitmap?,
        src: Int,
        dst: Int,
        alphaFactor: Float?,
    ) {
        val prob: Int
        val threshold = type.threshold

        if (type === FacePart.HAIR) {
            // Scales rectangle coordinates onto the 512 hair grid; with regionWidth 256, x = 10
            // maps to dx = 20.
            val dx = (x / (regionWidth / 512.0f)).toInt()
            val dy = (y / (regionHeight / 512.0f)).toInt()
            // Row-major NHWC index of channel 2 at row dy, column dx; hair coverage is all or
            // nothing at 0.7.
            val valueIndex = dy * 512 * 3 + dx * 3 + 2
            val a = hairBuffer!!.getFloatValue(valueIndex)
            prob = if (a > 0.7f) {
                255
            } else {
                0
            }
        } else {
            // Scales onto the 256 class grid; with regionWidth 300, x = 150 maps to dx = 128.
            val dx = (x / (regionWidth / 256f)).toInt()
            val dy = (y / (regionHeight / 256f)).toInt()
            val probs = classProbs[dx][dy].clone()

            // At or above the part threshold gives full coverage; teeth get no soft edge, so below
            // it they are left untouched.
            prob = if (probs.get(type.classId) >= threshold) {
                255
            } else if (type === FacePart.TEETH) {
                0
            } else {
                // Soft edge from the share of the 3x3 neighbourhood above the threshold
                var total = 0
                var count = 0
                for (xx in dx - 1..dx + 1) {
                    for (yy in dy - 1..dy + 1) {
                        // Neighbours outside the grid are skipped, so a corner cell counts only 4
                        // cells and an edge cell 6.
                        if (xx >= 0 && xx < 256 && yy >= 0 && yy < 256) {
                            total++
                            if (classProbs[xx][yy][type.classId] >= threshold) {
                                count++
                            }
                        }
                    }
                }
                val frac = count / total.toFloat()
                // The share is scaled by 400 and clamped: 3 of 9 neighbours gives 133, and 6 or
                // more of 9 gives 255.
                val spread = if (frac > 0) (frac * 400.0f).toInt() else 0
                if (spread > 255) 255 else spread
            }
        }
        // Only covered pixels are touched; each source pixel comes from the cached bitmap at the
        // same full-image position it is written to.
        if (prob > 0 && alpha != null && !alpha.isRecycled) {
            val targetX: Int = x + src
            val targetY: Int = y + dst
            val pix = alpha.getPixel(targetX, targetY)
            if (type === FacePart.EYES) {
                // Eyes ignore prob, so any coverage above zero gets the full brightening.
                var argb = brightenEyes(alphaFactor!!.toDouble(), pix)
                if (layer.isMutable) {
                    layer.setPixel(targetX, targetY, argb)
                }
            } else if (type === FacePart.TEETH) {
                val argb =
                    recolorTeeth(pix, alphaFactor!!.toDouble() * prob.toDouble() / 255.0)
                if (layer.isMutable) {
                    layer.setPixel(targetX, targetY, argb)
                }
            } else if (type === FacePart.BROWS) {
                val argb =
                    recolorBrows(pix, color, alphaFactor!!.toDouble() * prob.toDouble() / 255.0)
                if (layer.isMutable) {
                    layer.setPixel(targetX, targetY, argb)
                }
            } else {
                // alphaFactor is applied once here. With prob 255 and alphaFactor 0.5, blendRatio
                // is 127 and the blend weight is 127 / 255 ≈ 0.5.
                val blendRatio = (prob * alphaFactor!!).toInt()
                val tmpLab = DoubleArray(3)
                ColorUtils.RGBToLAB(
                    Color.red(pix),
                    Color.green(pix),
                    Color.blue(pix),
                    tmpLab
                )
                val blendedLab = blendLab(
                    tmpLab, color,
                    blendRatio.toDouble() / 255.0
                )

                val newColor = ColorUtils.LABToColor(
                    blendedLab.get(0),
                    blendedLab.get(1), blendedLab.get(2)
                )
                if (layer.isMutable) {
                    layer.setPixel(targetX, targetY, newColor)
                }
            }
        }
    }

    private fun brightenEyes(f2: Double, pixel: Int): Int {
        // The squared ratio is brightnessRatio; f2 = 20 gives 1.44, so a red of 200 becomes 288
        // and is clamped to 255, while f2 = -100 gives 0 and turns the pixel black.
        val brightnessRatio = Math.pow((f2 + 100.0) / 100.0, 2.0)
        val a = Color.alpha(pixel)
        var ir = (Color.red(pixel) * brightnessRatio).toInt()
        if (ir < 0) ir = 0 else if (ir > 255) ir = 255
        var ig = (Color.green(pixel) * brightnessRatio).toInt()
        if (ig < 0) ig = 0 else if (ig > 255) ig = 255
        var ib = (Color.blue(pixel) * brightnessRatio).toInt()
        if (ib < 0) ib = 0 else if (ib > 255) ib = 255
        // Alpha is kept and only the colour channels are scaled.
        return Color.argb(
            a, ir, ig,
            ib
        )
    }

    // Whitens only reddish pixels that are not too dark.
    private fun recolorTeeth(pixel: Int, alpha: Double): Int {
        val lab = DoubleArray(3)
        val teethLab = DoubleArray(3)
        ColorUtils.RGBToLAB(Color.red(pixel), Color.green(pixel), Color.blue(pixel), lab)
        // The target is Lab white, with L 100 and neutral a and b.
        teethLab[0] = 100.0
        teethLab[1] = 0.0
        teethLab[2] = 0.0
        val rgReal =
            (Color.red(pixel) - Color.green(pixel)).toDouble()
        // Applies only when red exceeds green by 1 to 59 and L is above 25; otherwise
        // adjustedAlpha is 0 and the pixel is returned unchanged up to Lab round-trip rounding.
        val t = rgReal > 0 && rgReal < 60.0 && lab[0] > 25.0
        // The weight falls linearly with the red-green gap: a gap of 30 halves alpha, and a gap of
        // 59 leaves about 2% of it.
        val adjustedAlpha = alpha * (if (t) 1 - rgReal / 60 else 0.0)
        lab[0] = soflight(lab[0] / 100.0, teethLab[0] / 100.0) * 100.0 * adjustedAlpha +
            lab[0] * (1.0 - adjustedAlpha)
        lab[1] = teethLab[1] * adjustedAlpha + lab[1] * (1.0 - adjustedAlpha)
        lab[2] = teethLab[2] * adjustedAlpha + lab[2] * (1.0 - adjustedAlpha)
        return ColorUtils.LABToColor(lab[0], lab[1], lab[2])
    }

    /**
     * Builds a binary 512x512 mask, row-major by y, by upsampling classProbs by 2: pixel (x, y)
     * reads cell (x/2, y/2). The result is meaningful only after the face model has run.
     */
    override fun getMask(type: FacePart): ByteArray {
        for (x in mask512.indices) {
            for (y in mask512.indices) {
                val dx = (x / 2.0f).toInt()
                val dy = (y / 2.0f).toInt()
                if (classProbs[dx][dy][type.classId] >= type.threshold) {
                    // 0xFF marks pixels at or above the part threshold and 0x00 marks all others.
                    maskBytes[y * mask512.size + x] = 0xFF.toByte()
                } else {
                    maskBytes[y * mask512.size + x] = 0x00.toByte()
                }
            }
        }
        return maskBytes
    }

    override fun process(
        bitmap: Bitmap, handle: Int,
        selectedFunc: FacePart, lab: DoubleArray, params: BitmapParams, alphaFactor: Float?,
    ): Bitmap {
        Log.d("dddd", "bitmap w=" + bitmap.width + " h=" + bitmap.height);
        Log.d("dddd", "params x=" + params.posX + " y=" + params.posY+" w="+params.width+" h="+params.height);
        imageWidth = bitmap.width
        imageHeight = bitmap.height
        regionWidth = params.width
        regionHeight = params.height

        val croppedFaceBmp: Bitmap?
        croppedFaceBmp = bitmap.crop(params.posX, params.posY, params.width, params.height)
        if (selectedFunc === FacePart.HAIR) {
            // Once hair output and a hair source bitmap are cached, the model is skipped and only
            // painting runs.
            if (hairBuffer != null && hairBitmap != null) {
                paintRegion(
                    handle,
                    bitmap,
                    lab,
                    selectedFunc,
                    hairBitmap,
                    params.posX,
                    params.posY,
                    alphaFactor
                )
                return bitmap
            }
            // Stored before the model runs, so a later HAIR call takes the cached path above.
            hairBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
            val scaledBitmap512 = Bitmap.createScaledBitmap(croppedFaceBmp!!, 512, 512, true)
            val input = Array(1) {
                    Array(
                        512
                    ) {
                        Array(
                            512
                        ) {
                            FloatArray(
                                3
                            )
                        }
                    }
                }
            // Per-channel means and standard deviations scaled to 0..255; a red of 255 becomes
            // (255 - 123.675) / 58.395, about 2.25.
            val means = floatArrayOf(0.485f * 255, 0.456f * 255, 0.406f * 255)
            val scales = floatArrayOf(0.229f * 255, 0.224f * 255, 0.225f * 255)


            for (x in 0..512 - 1) {
                for (y in 0..512 - 1) {
                    val pixel = scaledBitmap512.getPixel(x, y)
                    // Input is laid out as [batch][row y][column x][channel], so x and y are
                    // swapped relative to getPixel.
                    input[0][y][x][0] =
                        (Color.red(pixel) - means[0]) / scales[0]
                    input[0][y][x][1] =
                        (Color.green(pixel) - means[1]) / scales[1]
                    input[0][y][x][2] =
                        (Color.blue(pixel) - means[2]) / scales[2]
                }
            }

            hairBuffer = TensorBuffer.createFixedSize(
                intArrayOf(1, 512, 512, 3),
                DataType.FLOAT32
            )

            try {
                val interpreterBuffer: MappedByteBuffer = ModelFileUtil.loadMappedFile(
                    context, "bh_512.tflite"
                )
                val opts = Interpreter.Options()
                opts.setNumThreads(1)
                interpreter = Interpreter(interpreterBuffer, opts)
            } catch (e: IOException) {
                Log.e("tfliteSupport", "Error reading model", e)
            }
            if (interpreter != null && hairBuffer != null) {
                Log.e("tfliteSupport", "hair model ok")
                interpreter?.run(input, hairBuffer?.buffer)
                interpreter?.close()
                Log.e("tfliteSupport", "hair forward completed")

                // The averages are cleared so the next brows request recomputes them.
                skinAverage = null
                mouthAverage = null
                paintRegion(
                    handle,
                    bitmap,
                    lab,
                    selectedFunc,
                    hairBitmap,
                    params.posX,
                    params.posY,
                    alphaFactor
                )
            }
        } else if (skinBitmap != null) {
            paintRegion(
                handle,
                bitmap,
                lab,
                selectedFunc,
                skinBitmap,
                params.posX,
                params.posY,
                alphaFactor
            )
        } else {
            // Cached before inference, so every later non-hair call takes the cached branch above.
            skinBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
            // The 512 copy is kept for computeAverages, while the 256 copy feeds the model.
            maskBitmap512 = Bitmap.createScaledBitmap(croppedFaceBmp!!, 512, 512, true)
            val scaledBitmap256 = Bitmap.createScaledBitmap(croppedFaceBmp, 256, 256, true)
            val input = Array(1) {
                Array(
                    256
                ) {
                    Array(
                        256
                    ) {
                        FloatArray(
                            3
                        )
                    }
                }
            }
            val means = floatArrayOf(0.485f * 255, 0.456f * 255, 0.406f * 255)
            val scales = floatArrayOf(0.229f * 255, 0.224f * 255, 0.225f * 255)
            for (x in 0..256 - 1) {
                for (y in 0..256 - 1) {
                    val pixel = scaledBitmap256.getPixel(x, y)
                    input[0][y][x][0] =
                        (Color.red(pixel) - means[0]) / scales[0]
                    input[0][y][x][1] =
                        (Color.green(pixel) - means[1]) / scales[1]
                    input[0][y][x][2] =
                        (Color.blue(pixel) - means[2]) / scales[2]
                }
            }

            // The output tensor has shape 1x256x256x8 and holds 8 class scores per cell.
            val outBuffer = TensorBuffer.createFixedSize(
                intArrayOf(1, 256, 256, 8),
                DataType.FLOAT32
            )
            val outputMap: MutableMap<Int, Any> = HashMap()
            outputMap.put(0, outBuffer.buffer)
            try {
                val interpreterBuffer: MappedByteBuffer = ModelFileUtil.loadMappedFile(
                    context, "f2_256.tflite"
                )
                val opts = Interpreter.Options()
                opts.setNumThreads(1)
                interpreter = Interpreter(interpreterBuffer, opts)
            } catch (e: IOException) {
                Log.e("tfliteSupport", "Error reading model", e)
            }
            if (interpreter != null) {
                Log.e("tfliteSupport", "256 model ok")
                interpreter?.runForMultipleInputsOutputs(arrayOf<Any>(input), outputMap)
                interpreter?.close()
                Log.e("tfliteSupport", "forward completed")
                skinAverage = null
                mouthAverage = null
                for (x in 0 until 256) {
                    for (y in 0 until 256) {
                        for (c in 0 until 8) {
                            // Transposes the row-major output (row y, column x) into the [x][y]
                            // order used by paintPixel, computeAverages and getMask.
                            classProbs[x][y][c] = outBuffer.getFloatValue(((y * 256 * 8) + (x * 8) + c))
                        }
                    }
                }

                // Set only after classProbs has been filled.
                modelReady = true
                paintRegion(
                    handle,
                    bitmap,
                    lab,
                    selectedFunc,
                    skinBitmap,
                    params.posX,
                    params.posY,
                    alphaFactor
                )
            }
        }
        // The same bitmap object that was passed in is returned, painted in place where it is
        // mutable.
        return bitmap
    }
}
