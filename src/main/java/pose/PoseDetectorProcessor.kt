/*
 * Runs ML Kit pose detection on images for the vision pipeline and answers pixel-position queries
 * for body landmarks. It overrides VisionProcessorBase hooks: detectInImage passes an image to the
 * detector, and results arrive at onSuccess or onError. onSuccess stores the latest Pose, logs its
 * landmarks and notifies the DetectionListener. onError only notifies the listener. getLandmark
 * reads the stored Pose, so it reflects the most recent successful frame, and it returns (-1, -1)
 * until the first success. stop runs base cleanup and then closes the ML Kit client.
 */
package pose

import android.content.Context
import android.graphics.PointF
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import vision.FaceLandmark
import vision.VisionProcessorBase
import java.util.Locale

class PoseDetectorProcessor(context: Context, private val listener : DetectionListener) : VisionProcessorBase<Pose>(context) {

    private var detector: PoseDetector
    /**
     * This is the latest successful result. It stays null until the first success, so every lookup
     * before then returns the placeholder.
     */
    private var poseResults :Pose? = null

    interface DetectionListener{
        fun onSuccess()
        fun onFailure()
    }

    init {
        val options =
            PoseDetectorOptions.Builder().setDetectorMode(2).setPreferredHardwareConfigs(1).build()

        detector = PoseDetection.getClient(options)
    }

    /**
     * Truncates the stored landmark's float position to ints; for example, a shoulder at (120.7,
     * 80.2) gives (120, 80). LEFT_POSITION and RIGHT_POSITION instead return the extreme x over
     * all landmarks, with y set to the placeholder. An enum value without a branch, or a landmark
     * the detector did not report, falls through to (-1, -1).
     */
    protected fun findLandmarkPosition(pos : FaceLandmark) : Pair<Int,Int>{
        // -1 means no position, so callers have to treat it as missing rather than as a
        // coordinate.
        val placeholder = -1;

        when(pos){
            FaceLandmark.LEFT_SHOULDER ->{
                // Each branch asks the Pose for the type id paired with its enum value. A null
                // result leaves the when and reaches the final placeholder return.
                val shoulderLeftLandmark = poseResults?.getPoseLandmark(11)

                if(shoulderLeftLandmark != null) {
                    return Pair(shoulderLeftLandmark.position.x.toInt(), shoulderLeftLandmark.position.y.toInt())
                }
            }
            FaceLandmark.RIGHT_SHOULDER ->{
                val shoulderRightLandmark = poseResults?.getPoseLandmark(12)

                if(shoulderRightLandmark != null) {
                    return Pair(shoulderRightLandmark.position.x.toInt(), shoulderRightLandmark.position.y.toInt())
                }
            }
            FaceLandmark.LEFT_WRIST ->{
                val wristLeftLandmark = poseResults?.getPoseLandmark(15)

                if(wristLeftLandmark != null) {
                    return Pair(wristLeftLandmark.position.x.toInt(), wristLeftLandmark.position.y.toInt())
                }
            }
            FaceLandmark.RIGHT_WRIST ->{
                val wristRightLandmark = poseResults?.getPoseLandmark(16)

                if(wristRightLandmark != null) {
                    return Pair(wristRightLandmark.position.x.toInt(), wristRightLandmark.position.y.toInt())
                }
            }
            FaceLandmark.LEFT_HIP ->{
                val hipLeftLandmark = poseResults?.getPoseLandmark(23)

                if(hipLeftLandmark != null) {
                    return Pair(hipLeftLandmark.position.x.toInt(), hipLeftLandmark.position.y.toInt())
                }
            }
            FaceLandmark.RIGHT_HIP ->{
                val hipRightLandmark = poseResults?.getPoseLandmark(24)

                if(hipRightLandmark != null) {
                    return Pair(hipRightLandmark.position.x.toInt(), hipRightLandmark.position.y.toInt())
                }
            }
            FaceLandmark.LEFT_ANKLE ->{
                val ankleLeftLandmark = poseResults?.getPoseLandmark(27)

                if(ankleLeftLandmark != null) {
                    return Pair(ankleLeftLandmark.position.x.toInt(), ankleLeftLandmark.position.y.toInt())
                }
            }
            FaceLandmark.RIGHT_ANKLE ->{
                val ankleRightLandmark = poseResults?.getPoseLandmark(28)

                if(ankleRightLandmark != null) {
                    return Pair(ankleRightLandmark.position.x.toInt(), ankleRightLandmark.position.y.toInt())
                }
            }
            FaceLandmark.LEFT_KNEE ->{
                val kneeLeftLandmark = poseResults?.getPoseLandmark(25)

                if(kneeLeftLandmark != null) {
                    return Pair(kneeLeftLandmark.position.x.toInt(), kneeLeftLandmark.position.y.toInt())
                }
            }
            FaceLandmark.RIGHT_KNEE ->{
                val kneeRightLandmark = poseResults?.getPoseLandmark(26)

                if(kneeRightLandmark != null) {
                    return Pair(kneeRightLandmark.position.x.toInt(), kneeRightLandmark.position.y.toInt())
                }
            }
            FaceLandmark.LEFT_POSITION ->{
                // With an empty landmark list, reduce throws; the exception is printed and control
                // reaches the final (-1, -1). With x values 40.9, 12.3 and 77.0 the result is (12,
                // -1).
                try{

                    val landmarks = poseResults?.allPoseLandmarks

                    // smallest x among all landmarks
                    return Pair(landmarks?.map { it.position.x }?.reduce { acc, fl -> if (acc < fl) acc else fl }?.toInt() ?: placeholder, placeholder)
                }
                catch (e : Exception){
                    e.printStackTrace()
                }
            }
            FaceLandmark.RIGHT_POSITION ->{
                // This mirrors LEFT_POSITION but keeps the larger x, so x values 40.9, 12.3 and
                // 77.0 give (77, -1).
                try{

                    val landmarks = poseResults?.allPoseLandmarks

                    // largest x among all landmarks
                    return Pair(landmarks?.map { it.position.x }?.reduce { acc, fl -> if (acc > fl) acc else fl }?.toInt() ?: placeholder, placeholder)
                }
                catch (e : Exception){
                        e.printStackTrace()
                    }
            }
            else -> {}
        }
        return Pair(placeholder, placeholder)
    }

    override fun getLandmark(pos: FaceLandmark): Pair<Int, Int> = findLandmarkPosition(pos)

    override fun onSuccess(results: Pose) {
        // The Pose is stored before the listener runs, so a getLandmark call made from the
        // listener sees this frame.
        this.poseResults = results
        logLandmarks(results)
        listener.onSuccess()
    }

    override fun stop() {
        super.stop()
        detector.close()
    }

    override fun detectInImage(image: InputImage): Task<Pose> = detector.process(image)

    /**
     * Only the listener is told. poseResults keeps the previous frame, so lookups still return the
     * last successful positions.
     */
    override fun onError(e: Exception) {
        Log.e("PoseDetectorProcessor", "Face detection failed $e")
        listener.onFailure()

    }

    companion object {
        private const val TAG = "LogTagForTest"

        /**
         * Writes verbose logs for twelve landmark ids; an id the Pose lacks logs a not-detected
         * line instead of a position.
         */
        private fun logLandmarks(pose: Pose?) {
            if (pose == null) {
                return
            }
            // landmark type ids, parallel to landmarkNames
            val landmarks = intArrayOf(
                11,
                12,
                13,
                14,
                15,
                16,
                23,
                24,
                27,
                28,
                25,
                26,

            )
            // These names must match landmarks in length and order, since both arrays are indexed
            // by the same i. The entries named as elbows are logged here even though
            // findLandmarkPosition has no branch for them.
            val landmarkNames = arrayOf(
                "LEFT_SHOULDER",
                "RIGHT_SHOULDER",
                "LEFT_ELBOW",
                "RIGHT_ELBOW",
                "LEFT_WRIST",
                "RIGHT_WRIST",
                "LEFT_HIP",
                "RIGHT_HIP",
                "LEFT_ANKLE",
                "RIGHT_ANKLE",
                "LEFT_KNEE",
                "RIGHT_KNEE",
            )
            for (i in landmarks.indices) {
                val landmark = pose.getPoseLandmark(landmarks[i])
                if (landmark == null) {
                    Log.v(TAG, "No landmark of type: " + landmarkNames[i] + " has been detected")
                    continue
                }
                val position: PointF = landmark.position
                // Locale.US keeps the decimal separator a dot whatever the device locale is.
                val positionStr =
                    java.lang.String.format(
                        Locale.US, "x: %f , y: %f",
                        position.x, position.y)

                Log.v(TAG, "Position for pose landmark: " + landmarkNames[i] + " is :" + positionStr)
            }
        }
    }
}
