/*
 * Contract for a bitmap detector that can report landmark positions.
 */
package vision

import android.graphics.Bitmap

interface VisionDetector {
    fun process(data: Bitmap?)
    fun getLandmark(landmark: FaceLandmark): Pair<Int, Int>?
    fun stop()
}
