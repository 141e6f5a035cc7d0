package pose

import android.content.Context
import android.graphics.PointF
import android.util.Log
import e9.j_2
import qd.m_2
import tc.a_2
import tc.b_2
import tc.c_2
import vision.FaceLandmark
import vision.VisionProcessorBase
import java.util.Locale

/**
 * Holds only the latest successful pose result; getLandmark reads from it, so positions come from
 * the most recent detection, or are (-1, -1) before any.
 */
class PoseDetectorProcessor(context: Context, private val listener : DetectionListener) : VisionProcessorBase<a_2>(context) {

    private var detector: c_2
    /**
     * Null until the first onSuccess, so every lookup until then returns the placeholder pair.
     */
    private var poseResults :a_2? = null

    interface DetectionListener{
        fun onSuccess()
        fun onFailure()
    }

    init {
        val options =
            uc.a_2.a_3().a(2).d(1).k()

        detector = b_2.a(options)
    }

    protected fun findLandmarkPosition(pos : FaceLandmark) : m_2<Int,Int>{
        // Returned for any coordinate that cannot be found: no result yet, landmark not detected,
        // or a position without a branch.
        val placeholder = -1;

        when(pos){
            FaceLandmark.LEFT_SHOULDER ->{
                // Null when there is no result yet or this landmark was not detected; the branch
                // then falls through to the placeholder pair.
                val shoulderLeftLandmark = poseResults?.b(11)

                if(shoulderLeftLandmark != null) {
                    // toInt truncates toward zero, e.g. 12.9 becomes 12 and -0.5 becomes 0.
                    return m_2(shoulderLeftLandmark.c().x.toInt(), shoulderLeftLandmark.c().y.toInt())
                }
            }
            FaceLandmark.RIGHT_SHOULDER ->{
                val shoulderRightLandmark = poseResults?.b(12)

                if(shoulderRightLandmark != null) {
                    return m_2(shoulderRightLandmark.c().x.toInt(), shoulderRightLandmark.c().y.toInt())
                }
            }
            FaceLandmark.LEFT_WRIST ->{
                val wristLeftLandmark = poseResults?.b(15)

                if(wristLeftLandmark != null) {
                    return m_2(wristLeftLandmark.c().x.toInt(), wristLeftLandmark.c().y.toInt())
                }
            }
            FaceLandmark.RIGHT_WRIST ->{
                val wristRightLandmark = poseResults?.b(16)

                if(wristRightLandmark != null) {
                    return m_2(wristRightLandmark.c().x.toInt(), wristRightLandmark.c().y.toInt())
                }
            }
            FaceLandmark.LEFT_HIP ->{
                val hipLeftLandmark = poseResults?.b(23)

                if(hipLeftLandmark != null) {
                    return m_2(hipLeftLandmark.c().x.toInt(), hipLeftLandmark.c().y.toInt())
                }
            }
            FaceLandmark.RIGHT_HIP ->{
                val hipRightLandmark = poseResults?.b(24)

                if(hipRightLandmark != null) {
                    return m_2(hipRightLandmark.c().x.toInt(), hipRightLandmark.c().y.toInt())
                }
            }
            FaceLandmark.LEFT_ANKLE ->{
                val ankleLeftLandmark = poseResults?.b(27)

                if(ankleLeftLandmark != null) {
                    return m_2(ankleLeftLandmark.c().x.toInt(), ankleLeftLandmark.c().y.toInt())
                }
            }
            FaceLandmark.RIGHT_ANKLE ->{
                val ankleRightLandmark = poseResults?.b(28)

                if(ankleRightLandmark != null) {
                    return m_2(ankleRightLandmark.c().x.toInt(), ankleRightLandmark.c().y.toInt())
                }
            }
            FaceLandmark.LEFT_KNEE ->{
                val kneeLeftLandmark = poseResults?.b(25)

                if(kneeLeftLandmark != null) {
                    return m_2(kneeLeftLandmark.c().x.toInt(), kneeLeftLandmark.c().y.toInt())
                }
            }
            FaceLandmark.RIGHT_KNEE ->{
                val kneeRightLandmark = poseResults?.b(26)

                if(kneeRightLandmark != null) {
                    return m_2(kneeRightLandmark.c().x.toInt(), kneeRightLandmark.c().y.toInt())
                }
            }
            FaceLandmark.LEFT_POSITION ->{
                try{

                    // Only x is computed here; y is always the placeholder. An empty landmark list
                    // makes reduce throw, which is caught, so the result is (-1, -1).
                    val landmarks = poseResults?.a()

                    // smallest x among all landmarks
                    return m_2(landmarks?.map { it.c().x }?.reduce { acc, fl -> if (acc < fl) acc else fl }?.toInt() ?: placeholder, placeholder)
                }
                catch (e : Exception){
                    e.printStackTrace()
                }
            }
            FaceLandmark.RIGHT_POSITION ->{
                try{

                    val landmarks = poseResults?.a()

                    // largest x among all landmarks
                    return m_2(landmarks?.map { it.c().x }?.reduce { acc, fl -> if (acc > fl) acc else fl }?.toInt() ?: placeholder, placeholder)
                }
                catch (e : Exception){
                        e.printStackTrace()
                    }
            }
            else -> {}
        }
        return m_2(placeholder, placeholder)
    }

    override fun getLandmark(pos: FaceLandmark): m_2<Int, Int> = findLandmarkPosition(pos)

    /**
     * Stored before notifying the listener, so a listener that calls getLandmark sees this result.
     */
    override fun onSuccess(results: a_2) {
        this.poseResults = results
        logLandmarks(results)
        listener.onSuccess()
    }

    override fun stop() {
        super.stop()
        // detector is assigned only in init, so this processor cannot detect again after stop.
        detector.close()
    }

    override fun detectInImage(image: nc.a_2): j_2<a_2> = detector.p(image)

    override fun onError(e: Exception) {
        Log.e("PoseDetectorProcessor", "Face detection failed $e")
        listener.onFailure()

    }

    companion object {
        private const val TAG = "LogTagForTest"

        private fun logLandmarks(pose: a_2?) {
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
                val landmark = pose.b(landmarks[i])
                if (landmark == null) {
                    // A missing landmark is logged and skipped, not treated as an error.
                    Log.v(TAG, "No landmark of type: " + landmarkNames[i] + " has been detected")
                    continue
                }
                val position: PointF = landmark.c()
                val positionStr =
                    java.lang.String.format(
                        Locale.US, "x: %f , y: %f",
                        position.x, position.y)

                Log.v(TAG, "Position for pose landmark: " + landmarkNames[i] + " is :" + positionStr)
            }
        }
    }
}
