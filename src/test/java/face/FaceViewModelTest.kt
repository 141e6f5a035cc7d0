package face

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import app.image.FacePart
import app.segment.FaceMakeupRecolor
import facedetection.FaceDetector
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Recolouring a face part: the detected face's region goes through the face model and comes back painted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceViewModelTest {

    @Test
    fun recoloursDetectedFacePart() {
        val context = RuntimeEnvironment.getApplication()
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "f2_256.tflite").writeBytes(ByteArray(16))
        val photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 100) photo.setPixel(x, y, if (x < 50) Color.WHITE else Color.DKGRAY)
        val detector = FaceDetector(context, false, object : FaceDetector.FaceDetectorListener {
            override fun onSuccess() {}
            override fun onFailure() {}
        })
        detector.process(photo)
        ShadowLooper.idleMainLooper()

        val viewModel = FaceViewModel()
        viewModel.setDetector(detector)
        viewModel.applyHairColor(FaceMakeupRecolor(context), photo, 1f, "#FF0000", FacePart.LIPS)
        var result: Bitmap? = null
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            result = viewModel.resultBitmap.value
            if (result != null) break
            Thread.sleep(20)
        }

        assertNotNull(result)
        assertNotEquals(Color.WHITE, result!!.getPixel(30, 50))
    }
}
