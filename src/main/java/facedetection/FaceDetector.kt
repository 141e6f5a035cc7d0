/*
 * Runs ML Kit face detection through the VisionProcessorBase hooks and answers coordinate queries
 * about the most recent result. The constructor builds a detector, with classification if asked.
 * detectInImage runs that detector, onSuccess stores the face list and notifies the listener, and
 * getLandmark reads a point from the last face in that list through computePosition. detectionMode
 * and previousMode are shared state across these calls: the first success sets detectionMode to 0,
 * and the next detectInImage then replaces a classifying detector with one that does not classify.
 * stop closes the detector after the base class stops.
 */
package facedetection

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector as MlFaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark as MlFaceLandmark
import vision.FaceLandmark
import vision.VisionProcessorBase

/**
 * Wraps an ML Kit detector and keeps its latest output so callers can ask for one landmark at a
 * time instead of handling Face objects themselves.
 */
class FaceDetector(
    context: Context,
    classify : Boolean,
    private val listener: FaceDetectorListener
) : VisionProcessorBase<List<Face>>(context) {
    /**
     * Replaced at most once by detectInImage, which closes the old client before creating the new
     * one, so no other code should hold on to this instance.
     */
    private var detector: MlFaceDetector
    /**
     * 1 (DETECTION_DEFAULT) while classification options are in use, 0 (DETECTION_LOW) otherwise;
     * onSuccess forces it to 0.
     */
    private var detectionMode: Int
    /**
     * Mode used by the latest detectInImage call, -1 until the first call; NUM_FACES reports it as
     * its second value.
     */
    private var previousMode = -1

    /**
     * Result of the latest successful detection; null before the first success and possibly an
     * empty list, and it is not cleared by onError.
     */
    private var faces : List<Face>? = null

    init {
        // For example, classify = true gives DETECTION_DEFAULT (1), so the accurate options with
        // classification are built below.
        detectionMode = if(classify){
            DETECTION_DEFAULT
        } else{
            DETECTION_LOW
        }
        // The literal 1 is the value of DETECTION_DEFAULT; the two option sets differ only in the
        // classification mode, and both keep every landmark and contour that computePosition
        // reads.
        val options =
            if (detectionMode == 1) {
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .setMinFaceSize(0.01f)
                    .build()
            } else {
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .setMinFaceSize(0.01f)
                    .build()
            }
        // The client is created once here and is only replaced in detectInImage.
        detector = FaceDetection.getClient(options)
        Log.v(
            MANUAL_TESTING_LOG,
            "Face detector options: $options"
        )
    }

    //Position of some landmarks of the last detected face
    protected fun computePosition(pos: FaceLandmark): Pair<Int, Int> {
        // Maps a descriptor to an (x, y) pair taken from the last face of the stored list, using
        // landmarks, contour points or the bounding box; most descriptors give pixel coordinates,
        // but ANGLES_Y_Z, BOUND_BOX_WIDTH_HEIGHT and NUM_FACES put other values in the pair.
        FirebaseCrashlytics.getInstance().log("detector_get_position_" + pos.toString())
        // (0, 0) is the answer for an unhandled descriptor, a failed lookup, or a contour point
        // that fails its check.
        var posX = 0;
        var posY = 0;
        // With no stored result or an empty list, only NUM_FACES gets a special answer; every
        // other descriptor falls through to (0, 0).
        if (faces != null && faces!!.isNotEmpty()) {
            // When several faces are found, only the last one in ML Kit's list is used.
            val face = faces!!.last()
            // Positions refined from a contour are only stored once every lookup succeeded,
            // so a failure there leaves (0, 0)
            try {
                // Each !! on a landmark or position throws if ML Kit did not return that landmark;
                // the catch below absorbs it, so the caller still gets a pair.
                when(pos){
                    FaceLandmark.ANGLES_Y_Z -> {
                        // Head rotation in degrees about the Y and Z axes, truncated toward zero
                        // rather than rounded.
                        posX = face.headEulerAngleY.toInt()
                        posY = face.headEulerAngleZ.toInt()
                    }
                    FaceLandmark.LEFT_CHEEK -> {
                        val lefttCheek = face.getLandmark(MlFaceLandmark.LEFT_CHEEK)!!.position
                        val noseBase = face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position
                        // The cheek is pushed away from the nose by the cheek-to-nose gap divided
                        // by 2.2; with the cheek at x=100 and the nose base at x=144, x = 100 -
                        // 44/2.2 = 80. A nose base at x<=0 keeps the raw cheek x.
                        posX =
                            if (noseBase!!.x <= 0) (lefttCheek!!.x).toInt() else (lefttCheek!!.x - (noseBase!!.x - lefttCheek!!.x) / 2.2).toInt()
                        posY = lefttCheek!!.y.toInt()
                    }
                    FaceLandmark.RIGHT_CHEEK -> {
                        val rightCheek = face.getLandmark(MlFaceLandmark.RIGHT_CHEEK)!!.position
                        val noseBase = face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position
                        // Mirror of the left cheek: with the cheek at x=200 and the nose base at
                        // x=156, x = 200 + 44/2.2 = 220.
                        posX =
                            if (noseBase!!.x <= 0) (rightCheek!!.x).toInt() else (rightCheek!!.x + (rightCheek!!.x - noseBase!!.x) / 2.2).toInt()
                        posY = rightCheek!!.y.toInt()
                    }
                    FaceLandmark.LEFT_EYE -> {
                        val leftEye = face.getLandmark(MlFaceLandmark.LEFT_EYE)!!.position
                        posX = (leftEye!!.x).toInt()
                        posY = (leftEye!!.y).toInt()
                    }
                    FaceLandmark.RIGHT_EYE -> {
                        val rightEye = face.getLandmark(MlFaceLandmark.RIGHT_EYE)!!.position
                        posX = (rightEye!!.x).toInt()
                        posY = (rightEye!!.y).toInt()
                    }
                    FaceLandmark.MOUTH_LEFT -> {
                        val mouthLeft = face.getLandmark(MlFaceLandmark.MOUTH_LEFT)!!.position
                        posX = (mouthLeft!!.x).toInt()
                        posY = (mouthLeft!!.y).toInt()
                    }
                    FaceLandmark.MOUTH_RIGHT -> {
                        val mouthRight2 =
                            face.getLandmark(MlFaceLandmark.MOUTH_RIGHT)!!.position
                        posX = (mouthRight2!!.x).toInt()
                        posY = (mouthRight2!!.y).toInt()
                    }
                    FaceLandmark.LEFT_EAR -> {
                        val leftEar = face.getLandmark(MlFaceLandmark.LEFT_EAR)!!.position
                        posX = (leftEar!!.x).toInt()
                        posY = (leftEar!!.y).toInt()
                    }
                    FaceLandmark.RIGHT_EAR -> {
                        val rightEar = face.getLandmark(MlFaceLandmark.RIGHT_EAR)!!.position
                        posX = (rightEar!!.x).toInt()
                        posY = (rightEar!!.y).toInt()
                    }
                    FaceLandmark.NOSE_BASE -> {
                        // The NOSE_BASE landmark is only a fallback; point 1 of the NOSE_BRIDGE
                        // contour replaces it when both of that point's coordinates are non-zero.
                        var noseX =
                            face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position.x.toInt()
                        var noseY = face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position.y.toInt()
                        val point = face.getContour(FaceContour.NOSE_BRIDGE)?.points
                        // A point at exactly 0 on either axis counts as missing, so a real point
                        // on the image's left or top edge is ignored here and in the branches
                        // below.
                        if(point != null && point.size>0 && (point.get(1)!!.x!=0.toFloat()) && (point.get(1)!!.y!=0.toFloat())) {
                            Log.d("dddd","change nose from x="+noseX + " y="+noseY);
                            noseX = point[1].x.toInt()
                            noseY = point[1].y.toInt()
                            Log.d("dddd","change nose to x="+noseX + " y="+noseY);
                        }
                        posX = noseX
                        posY = noseY
                    }
                    // Branches that use only a contour point have no landmark fallback, so an
                    // absent contour or a zero coordinate leaves (0, 0).
                    FaceLandmark.NOSE_LEFT -> {
                        val point = face.getContour(FaceContour.NOSE_BOTTOM)?.points
                        if(point != null && point.size>0 && (point.get(0)!!.x!=0.toFloat()) && (point.get(0)!!.y!=0.toFloat())) {
                            posX = point[0].x.toInt()
                            posY = point[0].y.toInt()
                        }
                    }
                    FaceLandmark.NOSE_RIGHT -> {
                        val point = face.getContour(FaceContour.NOSE_BOTTOM)?.points
                        // NOSE_RIGHT reads point 2 of the same NOSE_BOTTOM contour that NOSE_LEFT
                        // reads at point 0.
                        if(point != null && point.size>0 && (point.get(2)!!.x!=0.toFloat()) && (point.get(2)!!.y!=0.toFloat())) {
                            posX = point[2].x.toInt()
                            posY = point[2].y.toInt()
                        }

                    }
                    FaceLandmark.UP_LIP_L -> {
                        val point = face.getContour(FaceContour.UPPER_LIP_TOP)?.points
                        // The lip descriptors pick fixed indices, 4 and 7 on UPPER_LIP_TOP and 5
                        // and 2 on LOWER_LIP_BOTTOM; changing an index changes which contour point
                        // the caller gets.
                        if(point != null && point.size>0 && (point.get(4)!!.x!=0.toFloat()) && (point.get(4)!!.y!=0.toFloat())) {
                            posX = point[4].x.toInt()
                            posY = point[4].y.toInt()
                        }

                    }
                    FaceLandmark.UP_LIP_R -> {
                        val point = face.getContour(FaceContour.UPPER_LIP_TOP)?.points
                        if(point != null && point.size>0 && (point.get(7)!!.x!=0.toFloat()) && (point.get(7)!!.y!=0.toFloat())) {
                            posX = point[7].x.toInt()
                            posY = point[7].y.toInt()
                        }

                    }
                    FaceLandmark.DOWN_LIP_L -> {
                        val point = face.getContour(FaceContour.LOWER_LIP_BOTTOM)?.points
                        if(point != null && point.size>0 && (point.get(5)!!.x!=0.toFloat()) && (point.get(5)!!.y!=0.toFloat())) {
                            posX = point[5].x.toInt()
                            posY = point[5].y.toInt()
                        }

                    }
                    FaceLandmark.DOWN_LIP_R -> {
                        val point = face.getContour(FaceContour.LOWER_LIP_BOTTOM)?.points
                        if(point != null && point.size>0 && (point.get(2)!!.x!=0.toFloat()) && (point.get(2)!!.y!=0.toFloat())) {
                            posX = point[2].x.toInt()
                            posY = point[2].y.toInt()
                        }

                    }
                    FaceLandmark.L_BROW_0 -> {
                        // L_BROW_0 to L_BROW_4 read points 0 to 4 in order along LEFT_EYEBROW_TOP.
                        val point = face.getContour(FaceContour.LEFT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(0)!!.x!=0.toFloat()) && (point.get(0)!!.y!=0.toFloat())) {
                            posX = point[0].x.toInt()
                            posY = point[0].y.toInt()
                        }

                    }
                    FaceLandmark.L_BROW_1 -> {
                        val point = face.getContour(FaceContour.LEFT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(1)!!.x!=0.toFloat()) && (point.get(1)!!.y!=0.toFloat())) {
                            posX = point[1].x.toInt()
                            posY = point[1].y.toInt()
                        }

                    }
                    FaceLandmark.L_BROW_2 -> {
                        val point = face.getContour(FaceContour.LEFT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(2)!!.x!=0.toFloat()) && (point.get(2)!!.y!=0.toFloat())) {
                            posX = point[2].x.toInt()
                            posY = point[2].y.toInt()
                        }

                    }
                    FaceLandmark.L_BROW_3 -> {
                        val point = face.getContour(FaceContour.LEFT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(3)!!.x!=0.toFloat()) && (point.get(3)!!.y!=0.toFloat())) {
                            posX = point[3].x.toInt()
                            posY = point[3].y.toInt()
                        }

                    }
                    FaceLandmark.L_BROW_4 -> {
                        val point = face.getContour(FaceContour.LEFT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(4)!!.x!=0.toFloat()) && (point.get(4)!!.y!=0.toFloat())) {
                            posX = point[4].x.toInt()
                            posY = point[4].y.toInt()
                        }

                    }
                    FaceLandmark.R_BROW_0 -> {
                        // R_BROW_0 to R_BROW_4 read points 0 to 4 in order along
                        // RIGHT_EYEBROW_TOP.
                        val point = face.getContour(FaceContour.RIGHT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(0)!!.x!=0.toFloat()) && (point.get(0)!!.y!=0.toFloat())) {
                            posX = point[0].x.toInt()
                            posY = point[0].y.toInt()
                        }

                    }
                    FaceLandmark.R_BROW_1 -> {
                        val point = face.getContour(FaceContour.RIGHT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(1)!!.x!=0.toFloat()) && (point.get(1)!!.y!=0.toFloat())) {
                            posX = point[1].x.toInt()
                            posY = point[1].y.toInt()
                        }

                    }
                    FaceLandmark.R_BROW_2 -> {
                        val point = face.getContour(FaceContour.RIGHT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(2)!!.x!=0.toFloat()) && (point.get(2)!!.y!=0.toFloat())) {
                            posX = point[2].x.toInt()
                            posY = point[2].y.toInt()
                        }

                    }
                    FaceLandmark.R_BROW_3 -> {
                        val point = face.getContour(FaceContour.RIGHT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(3)!!.x!=0.toFloat()) && (point.get(3)!!.y!=0.toFloat())) {
                            posX = point[3].x.toInt()
                            posY = point[3].y.toInt()
                        }
                    }
                    FaceLandmark.R_BROW_4 -> {
                        val point = face.getContour(FaceContour.RIGHT_EYEBROW_TOP)?.points
                        if(point != null && point.size>0 && (point.get(4)!!.x!=0.toFloat()) && (point.get(4)!!.y!=0.toFloat())) {
                            posX = point[4].x.toInt()
                            posY = point[4].y.toInt()
                        }
                    }
                    FaceLandmark.NOSE_TOP -> {
                        // The fallback is the midpoint of the two eye landmarks; with eyes at x=80
                        // and x=120 it gives x=100, and the same averaging gives y. Both eye
                        // landmarks must exist even when the contour point is then used.
                        var eyeTop =
                            ((face.getLandmark(MlFaceLandmark.RIGHT_EYE)!!.position.x + face
                                .getLandmark(MlFaceLandmark.LEFT_EYE)!!.position.x) / 2.0f).toInt()
                        var eyeTopY =
                            ((face.getLandmark(MlFaceLandmark.RIGHT_EYE)!!.position.y + face
                                .getLandmark(MlFaceLandmark.LEFT_EYE)!!.position.y) / 2.0f).toInt()
                        val point = face.getContour(FaceContour.NOSE_BRIDGE)?.points
                        // Point 0 of NOSE_BRIDGE overrides the eye midpoint when both of its
                        // coordinates are non-zero.
                        if(point != null && point.size>0 && (point.get(0)!!.x!=0.toFloat()) && (point.get(0)!!.y!=0.toFloat())) {
                            eyeTop = point[0].x.toInt()
                            eyeTopY = point[0].y.toInt()
                        }
                        posX = eyeTop;
                        posY = eyeTopY

                    }
                    FaceLandmark.FACE_BOTTOM -> {
                        // The fallback bottom extends below the mouth by the nose-to-mouth
                        // distance divided by 1.2; with the mouth bottom at y=300 and the nose
                        // base at y=240, y = 300 + 60/1.2 = 350. A nose base at y<=0 gives y=0.
                        val r = (face.getLandmark(MlFaceLandmark.MOUTH_BOTTOM)!!.position.y)
                        val nose = face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position.y
                        var bottomY =
                            if (nose <= 0) 0 else (r + (r - nose) / 1.2).toInt()
                        var bottomX = face.getLandmark(MlFaceLandmark.NOSE_BASE)!!.position.x.toInt()
                        val point = face.getContour(FaceContour.FACE)?.points
                        // Point 18 of the FACE contour replaces that estimate and the nose base x
                        // when both of its coordinates are non-zero.
                        if(point != null && point.size>0 && (point.get(18)!!.x!=0.toFloat()) && (point.get(18)!!.y!=0.toFloat())) {
                            Log.d("dddd","change head bottom from x="+bottomX + " y="+bottomY);
                            bottomX = point[18].x.toInt()
                            bottomY = point[18].y.toInt()
                            Log.d("dddd","change head bottom to x="+bottomX + " y="+bottomY);
                        }
                        posX = bottomX
                        posY = bottomY

                    }
                    FaceLandmark.FACE_TOP -> {
                        // The fallback is the top edge of the bounding box at its horizontal
                        // center; point 0 of the FACE contour replaces it when valid.
                        var topX = face.boundingBox.centerX()
                        var topY = face.boundingBox.top
                        val point = face.getContour(FaceContour.FACE)?.points
                        if(point != null && point.size>0 && (point.get(0)!!.x!=0.toFloat()) && (point.get(0)!!.y!=0.toFloat())) {
                            Log.d("dddd","change head top from x="+topX + " y="+topY);
                            topX = point[0].x.toInt()
                            topY = point[0].y.toInt()
                            Log.d("dddd","change head top to x="+topX + " y="+topY);
                        }
                        posX = topX
                        posY = topY
                    }
                    FaceLandmark.BOUND_BOX_TOP -> {
                        // BOUND_BOX_TOP gives the left/top corner and BOUND_BOX_BOTTOM the
                        // right/bottom corner, both in the same coordinates as the landmarks.
                        posX = face.boundingBox.left
                        posY = face.boundingBox.top
                    }
                    FaceLandmark.BOUND_BOX_BOTTOM -> {
                        posX = face.boundingBox.right
                        posY = face.boundingBox.bottom
                    }
                    FaceLandmark.BOUND_BOX_WIDTH_HEIGHT -> {
                        // This pair holds the box size in pixels, not a position.
                        posX = face.boundingBox.width()
                        posY = face.boundingBox.height()
                    }
                    FaceLandmark.BOUND_BOX_CENTER -> {
                        posX = face.boundingBox.centerX()
                        posY = face.boundingBox.centerY()
                    }
                    FaceLandmark.NUM_FACES -> {
                        // The pair holds the number of faces found and the detection mode of the
                        // latest detectInImage call (-1, 0 or 1), not coordinates.
                        posX = faces!!.size
                        posY = previousMode
                    }
                    else ->{}
                }
            } catch (e: Exception) {
                // Only logged; posX and posY keep whatever had been assigned before the throw,
                // which is (0, 0) in every branch shown.
                FirebaseCrashlytics.getInstance().log("detector_get_position_error:" + e)
            }

        }
        else{
            if(pos == FaceLandmark.NUM_FACES) {
                return Pair(0, previousMode)
            }
        }

        return Pair(posX, posY)
    }

    override fun getLandmark(descriptor: FaceLandmark): Pair<Int, Int>? {
        // Never returns null; a missing face or landmark comes back as (0, 0), not as null.
        return computePosition(descriptor)
    }

    override fun onSuccess(faces: List<Face>) {
        FirebaseCrashlytics.getInstance().log("detector_success")
        // Any success drops the mode to 0, which is what the next detectInImage checks to switch
        // away from the classifying detector.
        detectionMode = 0
        // The stored list is replaced, not merged, so queries always refer to the latest
        // successful frame.
        this.faces = faces;
        faces.size
        // The listener is called after the list is stored, so a getLandmark call made inside the
        // callback already sees the new faces.
        listener.onSuccess()
    }

    override fun stop() {
        // The base class stops first, then the ML Kit client is closed.
        super.stop()
        detector.close()
    }

    override fun onError(e: Exception) {
        FirebaseCrashlytics.getInstance().log("detector_fail")
        // The listener gets no exception and faces keeps the previous result, so getLandmark still
        // answers from the last successful frame.
        listener.onFailure()
        Log.e(MANUAL_TESTING_LOG, "Face detection failed $e")
    }

    override fun detectInImage(image: InputImage): Task<List<Face>> {
        FirebaseCrashlytics.getInstance().log("detector_detect")
        // The rebuild happens at most once. With classify = true, the first call sees previousMode
        // = -1 and keeps the classifying client; after a success sets detectionMode to 0, the
        // second call sees (0, 1) and rebuilds; later calls see (0, 0). If no success has arrived
        // yet, detectionMode stays 1 and classification remains on.
        if (detectionMode == 0 && previousMode == 1) {
            Log.v(MANUAL_TESTING_LOG, "Detection mode low")
            val options =
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .setMinFaceSize(0.01f)
                    .build()
            // The old client is closed before the reference is replaced.
            detector.close()
            detector = FaceDetection.getClient(options)
        }
        // Recorded before processing starts, so NUM_FACES reports the mode of the latest call even
        // while its result is still pending.
        previousMode = detectionMode
        // The returned Task yields the List<Face> type that onSuccess takes.
        return detector.process(image)
    }

    //Interface for sending results
    interface FaceDetectorListener {
        /**
         * Carries no data; the receiver pulls values through getLandmark.
         */
        fun onSuccess()
        fun onFailure()
    }

    companion object {
        /**
         * DETECTION_LOW and DETECTION_DEFAULT are the only values detectionMode takes.
         */
        private const val DETECTION_LOW = 0
        private const val DETECTION_DEFAULT = 1
        private const val MANUAL_TESTING_LOG = "LogTagForTest"
    }
}
