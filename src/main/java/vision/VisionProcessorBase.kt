/*
 * Base for ML Kit detectors that time each detection and pass the results to subclass hooks.
 * process turns a bitmap into an InputImage, and requestDetection calls detectInImage and attaches
 * the listeners. On success the listener updates the latency counters and then calls onSuccess.
 * stop sets a flag that makes both listeners ignore any later results.
 */
package vision

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import kotlin.math.max
import kotlin.math.min

abstract class VisionProcessorBase<T>(context: Context) : VisionDetector {
    private val activityManager: ActivityManager
    private val executor: CancellableExecutor = CancellableExecutor(TaskExecutors.MAIN_THREAD)
    /**
     * Read by the listeners, so a task that finishes after stop calls neither onSuccess nor
     * onError.
     */
    private var stopped = false
    private var numRuns = 0
    private var numFrames = 0
    private var totalFrameLatency = 0L
    private var maxFrameLatency = 0L
    private var minFrameLatency = Long.MAX_VALUE
    private var totalDetectorLatency = 0L
    private var maxDetectorLatency = 0L
    private var minDetectorLatency = Long.MAX_VALUE

    init {
        activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }


    override fun process(bitmap: Bitmap?) {
        val startMs = SystemClock.elapsedRealtime()
        // A null bitmap throws here; the image is passed with rotation 0.
        val frame = InputImage.fromBitmap(bitmap!!, 0)
        requestDetection(frame, startMs)
    }

    private fun requestDetection(image: InputImage, startMs: Long): Task<T> {
        val detectInVisionImage = SystemClock.elapsedRealtime()
        return detectInImage(image)
            .addOnSuccessListener { result ->
                if (stopped) return@addOnSuccessListener
                val endMs = SystemClock.elapsedRealtime()
                // Frame latency counts from process, including InputImage creation, while detector
                // latency counts from just before detectInImage; with startMs 1000, detector start
                // 1004 and end 1050 they are 50 and 46.
                val currentLatency = endMs - startMs
                val currentDetectorLatency = endMs - detectInVisionImage
                numRuns++
                numFrames++
                totalFrameLatency += currentLatency
                maxFrameLatency = max(currentLatency, maxFrameLatency)
                minFrameLatency = min(currentLatency, minFrameLatency)
                totalDetectorLatency += currentDetectorLatency
                maxDetectorLatency = max(currentDetectorLatency, maxDetectorLatency)
                minDetectorLatency = min(currentDetectorLatency, minDetectorLatency)
                // stop does not reset numFrames, so these stats are logged once per instance, on
                // the first successful frame; numRuns is then 1, so each avg equals that frame's
                // latency.
                if (numFrames == 1) {
                    Log.d(TAG, "Num of Runs: $numRuns")
                    Log.d(
                        TAG,
                        "Frame latency: max=" +
                                maxFrameLatency +
                                ", min=" +
                                minFrameLatency +
                                ", avg=" +
                                totalFrameLatency / numRuns
                    )
                    Log.d(
                        TAG,
                        "Detector latency: max=" +
                                maxDetectorLatency +
                                ", min=" +
                                minDetectorLatency +
                                ", avg=" +
                                totalDetectorLatency / numRuns
                    )
                    val mi = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(mi)
                    // Divides bytes by 1,048,576 to get megabytes, e.g. 3221225472 bytes gives
                    // 3072.
                    val availableMegs = mi.availMem / 0x100000L
                    Log.d(TAG, "Memory available in system: $availableMegs MB")
                }
                onSuccess(result)
            }
            .addOnFailureListener { e: Exception ->
                if (stopped) return@addOnFailureListener
                Log.d(TAG, "Failed to process.\nError: ${e.localizedMessage}\nCause: ${e.cause}")
                e.printStackTrace()
                onError(e)
            }
    }

    override fun stop() {
        executor.shutdown()
        // Only the totals and numRuns are reset; numFrames and the min and max values keep their
        // old values.
        stopped = true
        numRuns = 0
        totalFrameLatency = 0
        totalDetectorLatency = 0
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>
    protected abstract fun onSuccess(results: T)
    protected abstract fun onError(e: Exception)
    companion object {
        private const val TAG = "VisionProcessorBase"
    }
}
