package facedetection

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import vision.FaceLandmark

/** A photo goes through ML Kit face detection; the listener hears of it and landmarks are read back. */
@RunWith(RobolectricTestRunner::class)
class FaceDetectorTest {

    @Test
    fun detectsFaceAndAnswersLandmarks() {
        var successes = 0
        val detector = FaceDetector(RuntimeEnvironment.getApplication(), false,
            object : FaceDetector.FaceDetectorListener {
                override fun onSuccess() { successes++ }
                override fun onFailure() {}
            })
        assertEquals(Pair(0, 0), detector.getLandmark(FaceLandmark.LEFT_EYE))

        detector.process(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        ShadowLooper.idleMainLooper()

        assertEquals(1, successes)
        assertEquals(Pair(1, 0), detector.getLandmark(FaceLandmark.NUM_FACES))
        assertEquals(Pair(60, 35), detector.getLandmark(FaceLandmark.LEFT_EYE))
        assertEquals(Pair(140, 80), detector.getLandmark(FaceLandmark.BOUND_BOX_WIDTH_HEIGHT))
        // The cheek is pushed outward from the nose: 60 - (100 - 60) / 2.2 = 41.
        assertEquals(Pair(41, 60), detector.getLandmark(FaceLandmark.LEFT_CHEEK))
        val bottom = detector.getLandmark(FaceLandmark.FACE_BOTTOM)!!
        assertTrue(bottom.second > 75)
    }
}
