/*
 * A Scroller whose scroll durations are multiplied by a settable factor, 1.0 by default. For
 * example, 250 ms with a factor of 2.0 runs 500 ms, truncated to an int.
 */
package app.offers

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScaledScroller(context: Context, interpolator: Interpolator?) :
    Scroller(context, interpolator) {

    private var scaleFactor = 1.0

    fun setScaleFactor(scaleFactor: Double) {
        this.scaleFactor = scaleFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, (duration * scaleFactor).toInt())
    }
}
