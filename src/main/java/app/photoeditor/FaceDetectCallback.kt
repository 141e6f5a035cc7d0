/*
 * Ends a selfie face-detection run on either outcome: it stops the dialog's detector, logs a
 * success or failure event, and clears the view model's loading flag.
 */
package app.photoeditor

import facedetection.FaceDetector

class FaceDetectCallback(private val dialog: SelfieDialog): FaceDetector.FaceDetectorListener {
    override fun onSuccess() {
        dialog.faceDetector?.stop()

        dialog.logEvent("selfie_face_detect_success")
        dialog.viewModel?.loadingState?.value = false
    }

    override fun onFailure() {

        dialog.faceDetector?.stop()

        dialog.logEvent("selfie_face_detect_failure")
        dialog.viewModel?.loadingState?.value = false
    }
}
