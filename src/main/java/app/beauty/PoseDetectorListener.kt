/*
 * Reacts to the end of pose detection for the beauty dialog. On success and on failure alike it
 * logs a distinct analytics event and stops the detector. It then hides the loading indicator from
 * a coroutine on the main dispatcher, in the dialog's view lifecycle scope.
 */
package app.beauty

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pose.PoseDetectorProcessor as VisionDetector

class PoseDetectorListener(private val dialog: BeautyDialog) : VisionDetector.DetectionListener {
    override fun onSuccess() {
        dialog.logAnalytics("pose_detect_success")
        dialog.getPoseDetector()?.stop()
        dialog.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            dialog.showLoading(dialog.requireContext(), false, false)
        }
    }

    override fun onFailure() {
        dialog.logAnalytics("pose_detect_failure")
        dialog.getPoseDetector()?.stop()
        dialog.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            dialog.showLoading(dialog.requireContext(), false, false)
        }
    }
}
