/*
 * Turns a bitmap into a binary mask with a TensorFlow Lite segmentation model. process picks a
 * 512x512 model or a 256x256 one from the device's total RAM, normalises a square downscale of the
 * image into an NCHW float tensor, runs a newly built single-thread interpreter once and closes
 * it. It then upsamples the one-channel output by nearest neighbour to the input size: opaque
 * black where the score exceeds 0.5, transparent elsewhere. The output tensor stays in
 * outputBuffer, so getMask reads the grid of the latest process call and returns zeros until one
 * has run.
 */
package app.segment

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import app.image.BitmapParams
import app.image.FacePart
import app.image.ModelFileUtil
import segmentation.HairSegmenter
import java.io.IOException
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TfliteMaskGenerator(private val context: Context) : HairSegmenter() {

    /**
     * Rebuilt inside every process call and closed right after its single run, so between calls it
     * refers to a closed interpreter.
     */
    private var interpreter: Interpreter? = null

    /**
     * Recomputed on every read. totalMem is in bytes, so dividing by 1024*1024 gives MiB, and
     * anything above 3900 MiB takes the 512 path. A device reporting 4096 MiB uses the 512 model,
     * while one reporting 3072 MiB uses the 256 model.
     */
    private val isHighMemory: Boolean
        get() {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val totalMemory = memoryInfo.totalMem / (1024 * 1024)

            return totalMemory > 3900 // consider as high memory if total memory greater than 3GB+
        }

    /**
     * Replaced on each process call. The scaled copy feeds the model, and the mask is the bitmap
     * handed back to the caller.
     */
    private var scaledBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    /**
     * Model output of the latest process call, with shape 1x1xNxN where N is 512 or 256. getMask
     * reads it after the call returns and takes the grid size from its shape.
     */
    private var outputBuffer: TensorBuffer? = null


    /**
     * Returns a mask with the input's width and height. The model sees only a square downscale, so
     * aspect ratio is not kept, and each mask pixel copies the nearest grid cell.
     */
    override fun process(
        bitmap: Bitmap,
        background: Int,
        selectedFunc: FacePart,
        lab: DoubleArray,
        params: BitmapParams,
        maxBgColor: Float?
    ): Bitmap? {
        val width = bitmap.width
        val height = bitmap.height
        if(isHighMemory) {
            Log.e("tfliteSupport", "background high mem")

            scaledBitmap = Bitmap.createScaledBitmap(bitmap ,512, 512, true)
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)


            // Batch, channel, y, x order: one image with three 512x512 planes.
            val input = Array(1) { Array(3) { Array(512) { FloatArray(512) } } }

            // Per-channel mean and standard deviation scaled to the 0..255 range. A red value of
            // 255 becomes (255 - 123.675) / 58.395 ≈ 2.25, and 0 becomes about -2.12.
            val mean = floatArrayOf(0.485f * 255f, 0.456f * 255f, 0.406f * 255f)
            val sd = floatArrayOf(0.229f * 255f, 0.224f * 255f, 0.225f * 255f)

            for (row in 0 until 512) {
                for (col in 0 until 512) {
                    // getPixel takes (x, y), so row walks x and col walks y. Writing to [col][row]
                    // stores each pixel at [y][x].
                    val pixel = scaledBitmap!!.getPixel(row, col)
                    input[0][0][col][row] = (Color.red(pixel) - mean[0]) / sd[0]
                    input[0][1][col][row] = (Color.green(pixel) - mean[1]) / sd[1]
                    input[0][2][col][row] = (Color.blue(pixel) - mean[2]) / sd[2]
                }
            }

            outputBuffer = TensorBuffer.createFixedSize(
                intArrayOf(
                    1,
                    1,
                    512,
                    512
                ), DataType.FLOAT32
            )

            try {
                val tfliteModel = ModelFileUtil.loadMappedFile(
                    context,
                    "ps2.tflite"
                )

                val interpreterOptions = Interpreter.Options()
                interpreterOptions.setNumThreads(1)


                interpreter = Interpreter(
                    tfliteModel!!, interpreterOptions
                )
            } catch (e: IOException) {
                Log.e("tfliteSupport", "Error reading model", e)
            }

            interpreter?.run(input, outputBuffer?.buffer)


            interpreter?.close()

            for (row in 0 until width) {
                for (col in 0 until height) {

                    // Maps each mask pixel to a grid cell by x * 512 / width, truncated. For width
                    // 1024, x = 1023 gives 511.5, read as 511, so the index stays within 0..511.
                    val modelInputRow = (row / (width / 512.0f)).toInt()
                    val modelInputCol = (col / (height / 512.0f)).toInt()
                    // The output plane is stored y first, so the flat index is y * 512 + x.
                    val floatValue = outputBuffer?.getFloatValue( (modelInputCol * 512) + modelInputRow)
                    // Only alpha carries the decision: 255 when the score exceeds 0.5, 0
                    // otherwise, with black RGB in both cases.
                    if (floatValue!! > 0.5) {
                        maskBitmap?.setPixel(row, col, Color.argb(255, 0, 0, 0))
                    } else {
                        maskBitmap?.setPixel(row, col, Color.argb(0, 0, 0, 0))
                    }
                }
            }

            return maskBitmap!!
        }else{
            Log.e("tfliteSupport", "background low mem")
            // Same steps as the high-memory branch, with a 256 grid and the ps2_256 model, so the
            // input tensor holds a quarter as many floats.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap ,256, 256, true)
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)


            val input = Array(1) { Array(3) { Array(256) { FloatArray(256) } } }

            val mean = floatArrayOf(0.485f * 255f, 0.456f * 255f, 0.406f * 255f)
            val sd = floatArrayOf(0.229f * 255f, 0.224f * 255f, 0.225f * 255f)

            for (row in 0 until 256) {
                for (col in 0 until 256) {
                    val pixel = scaledBitmap!!.getPixel(row, col)
                    input[0][0][col][row] = (Color.red(pixel) - mean[0]) / sd[0]
                    input[0][1][col][row] = (Color.green(pixel) - mean[1]) / sd[1]
                    input[0][2][col][row] = (Color.blue(pixel) - mean[2]) / sd[2]
                }
            }

            outputBuffer = TensorBuffer.createFixedSize(
                intArrayOf(
                    1,
                    1,
                    256,
                    256
                ), DataType.FLOAT32
            )

            try {
                val tfliteModel = ModelFileUtil.loadMappedFile(
                    context,
                    "ps2_256.tflite"
                )

                val interpreterOptions = Interpreter.Options()
                interpreterOptions.setNumThreads(1)


                interpreter = Interpreter(
                    tfliteModel!!, interpreterOptions
                )
            } catch (e: IOException) {
                Log.e("tfliteSupport", "Error reading model", e)
            }

            interpreter?.run(input, outputBuffer?.buffer)


            interpreter?.close()

            for (row in 0 until width) {
                for (col in 0 until height) {

                    // For width 1024, x = 1023 gives 1023 / 4 = 255.75, read as 255.
                    val modelInputRow = (row / (width / 256.0f)).toInt()
                    val modelInputCol = (col / (height / 256.0f)).toInt()
                    val floatValue = outputBuffer?.getFloatValue( (modelInputCol * 256) + modelInputRow)
                    if (floatValue!! > 0.5) {
                        maskBitmap?.setPixel(row, col, Color.argb(255, 0, 0, 0))
                    } else {
                        maskBitmap?.setPixel(row, col, Color.argb(0, 0, 0, 0))
                    }
                }
            }

            return maskBitmap!!
        }
    }

    /**
     * The person mask of the last process call as 512x512 bytes, row-major with index y*512 + x:
     * 0xFF where the model score is above 0.5, read from the 512 or 256 output grid. All zero
     * before any call.
     */
    override fun getMask(type: FacePart): ByteArray {
        val bytes = ByteArray(512 * 512)
        val output = outputBuffer ?: return bytes
        val size = output.shape[2]
        for (y in 0 until 512) {
            for (x in 0 until 512) {
                // Integer division picks the grid cell. For size 256, y = 511 gives 511 * 256 /
                // 512 = 255, so each 2x2 block of mask pixels shares one cell. For size 512 the
                // mapping is one to one.
                if (output.getFloatValue((y * size / 512) * size + x * size / 512) > 0.5) {
                    bytes[y * 512 + x] = 0xFF.toByte()
                }
            }
        }
        return bytes
    }
}
