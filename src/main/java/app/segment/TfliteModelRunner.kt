/*
 * Runs an image-to-image TensorFlow Lite model, chosen by file name, over a bitmap at a fixed
 * 512x512 size and scales the three-channel result back to the input's dimensions. Each call
 * scales the input, packs it into an NHWC float tensor, loads the model, builds an interpreter,
 * runs it once and closes it. The interpreter field is the only state kept between calls.
 * runUnitRange feeds 0..1 channels, can add a GPU delegate, and reads outputs directly as 0..255
 * values. runSignedRange feeds -1..1 channels on one CPU thread and maps outputs back from -1..1
 * with clamping.
 */
package app.segment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import app.image.ModelFileUtil
import java.io.IOException
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TfliteModelRunner(private val context: Context) {

    /**
     * Created on first use in runUnitRange and reused afterwards to ask whether the GPU delegate
     * is supported on this device.
     */
    private val compatList by lazy { CompatibilityList() }

    private var interpreter: Interpreter? = null

    /**
     * Pixels of the 512x512 result are written only when an interpreter exists. When interpreter
     * is null, the unwritten bitmap is scaled and returned.
     */
    fun runUnitRange(bitmap: Bitmap, modelName: String): Bitmap? {
        val rgbImage = Bitmap.createScaledBitmap(bitmap, 512, 512, true)
        val cartoonizedImage = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)

        val input = Array(
            1
        ) {
            Array(512) {
                Array(512) {
                    FloatArray(3)
                }
            }
        }

        for (row in 0 until 512) {
            for (col in 0 until 512) {
                // getPixel takes (x, y), so row walks x and col walks y. input[0][col][row] is
                // therefore [y][x], giving NHWC order.
                val pixel = rgbImage?.getPixel(row, col) ?: return null
                // Dividing by 255 puts each channel in 0..1, so 128 becomes about 0.502.
                input[0][col][row][0] = Color.red(pixel) / 255.0f
                input[0][col][row][1] = Color.green(pixel) / 255.0f
                input[0][col][row][2] = Color.blue(pixel) / 255.0f
            }
        }

        val output = TensorBuffer.createFixedSize(
            intArrayOf(
                1,
                512,
                512,
                3
            ), DataType.FLOAT32
        )
        var gpuDelegate: GpuDelegate? = null
        try {
            val interpreterOptions = Interpreter.Options()
            if(compatList.isDelegateSupportedOnThisDevice){

                // if the device has a supported GPU, add the GPU delegate
                val delegateOptions = GpuDelegate.Options().setInferencePreference(0).setPrecisionLossAllowed(false).setQuantizedModelsAllowed(true)
                // Full precision is required and quantized models are allowed. The delegate is
                // kept in gpuDelegate so it can be closed after the run.
                gpuDelegate = GpuDelegate(delegateOptions)
                interpreterOptions.addDelegate(gpuDelegate)
            }else{
                // Without a supported GPU, inference runs on one CPU thread.
                interpreterOptions.setNumThreads(1)
            }
            val tfliteModel = ModelFileUtil.loadMappedFile(
                context,
                modelName
            )

            interpreter = Interpreter(
                tfliteModel!!, interpreterOptions
            )
        } catch (e: IOException) {
            Log.e("tfliteSupport", "Error reading model", e)
        }

        val model = interpreter
        if (model != null) {
            model.run(input, output.buffer)
            // The interpreter is closed right after its one run. gpuDelegate is closed separately
            // further down, after the interpreter.
            model.close()

            Log.e("tfliteSupport", "forward completed")

            for (row in 0 until 512) {
                for (col in 0 until 512) {
                    // The output is NHWC, so the red value for y = row, x = col sits at (row * 512
                    // + col) * 3. For row 1, col 2 that is 1542, with green at 1543 and blue at
                    // 1544.
                    val arrayIdx = (row * 512 * 3) + (col * 3)
                    // Each float is truncated by toInt and used as a 0..255 channel value, so
                    // 200.9 becomes 200.
                    cartoonizedImage.setPixel(col,
                        row,
                        Color.rgb(
                            output.getFloatValue(arrayIdx).toInt(),
                            output.getFloatValue(arrayIdx + 1)
                                .toInt(),
                            output.getFloatValue(arrayIdx + 2).toInt()))
                }
            }
        }
        gpuDelegate?.close()
        // Scales the 512x512 result back to the caller's width and height with filtering.
        return Bitmap.createScaledBitmap(cartoonizedImage,bitmap.width,bitmap.height,true)
    }
    /**
     * Same flow as runUnitRange, but CPU-only on one thread, with inputs and outputs in the -1..1
     * range.
     */
    fun runSignedRange(bitmap: Bitmap, modelName: String ): Bitmap? {
        val rgbImage = Bitmap.createScaledBitmap(bitmap, 512, 512, true)
        val cartoonizedImage = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val input = Array(
            1
        ) {
            Array(512) {
                Array(512) {
                    FloatArray(3)
                }
            }
        }
        for (row in 0 until 512) {
            for (col in 0 until 512) {
                val pixel = rgbImage?.getPixel(row, col) ?: return null
                // x / 127.5 - 1 maps 0 to -1, 255 to 1 and 128 to about 0.0039.
                input[0][col][row][0] = Color.red(pixel) / (255.0f/2)-1
                input[0][col][row][1] = Color.green(pixel) / (255.0f/2)-1
                input[0][col][row][2] = Color.blue(pixel) / (255.0f/2)-1
            }
        }

        val output = TensorBuffer.createFixedSize(
            intArrayOf(
                1,
                512,
                512,
                3
            ), DataType.FLOAT32
        )
        try {
            val tfliteModel = ModelFileUtil.loadMappedFile(
                context,
                modelName
            )
            val interpreterOptions = Interpreter.Options()
            interpreterOptions.setNumThreads(1)

            interpreter = Interpreter(
                tfliteModel!!, interpreterOptions
            )
        } catch (e: IOException) {
            Log.e("tfliteSupport", "Error reading model", e)
        }

        val model = interpreter
        if (model != null) {
            model.run(input, output.buffer)
            model.close()

            Log.e("tfliteSupport", "forward completed")

            for (row in 0 until 512) {
                for (col in 0 until 512) {
                    val arrayIdx = (row * 512 * 3) + (col * 3)
                    // Reverses the input mapping with (v + 1) * 127.5, so v = 0.5 gives 191.25,
                    // drawn as 191.
                    var r : Float = (output.getFloatValue(arrayIdx) + 1)*(255.0f/2)
                    var g : Float = (output.getFloatValue(arrayIdx+1) + 1)*(255.0f/2)
                    var b : Float = (output.getFloatValue(arrayIdx+2) + 1)*(255.0f/2)

                    // Clamps each channel into 0..255 before toInt. v = -1.2 gives -25.5, stored
                    // as 0, and v = 1.1 gives 267.75, stored as 255.
                    if(r<0){
                        r=0.0f
                    }
                    if(g<0){
                        g=0.0f
                    }
                    if(b<0){
                        b=0.0f
                    }
                    if (r>255){
                        r=255.0f
                    }
                    if (g>255){
                        g=255.0f
                    }
                    if(b>255){
                        b=255.0f
                    }
                    cartoonizedImage.setPixel(col,
                        row,
                        Color.rgb(r.toInt(), g.toInt(), b.toInt()))
                }
            }
        }
        return Bitmap.createScaledBitmap(cartoonizedImage,bitmap.width,bitmap.height,true)
    }
}
