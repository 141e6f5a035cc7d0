/*
 * Prepares the beauty dialog's GL editing surface once the surface exists. It loads the source
 * bitmap, sizes the curtain view to the render viewport and queues the deform setup through
 * queueEvent. That setup fits the image to the viewport, creates a deform filter at the displayed
 * size and attaches it to the image handler. It then posts a pass that sizes and centres the photo
 * editor to the viewport. Setup reads the viewport, so it must run after setImageBitmap.
 */
package app.beauty

import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import app.gl.ImageRenderer2
import com.caltefen.lovecollage.view.PhotoEditorView
import org.wysaid.nativePort.CGEDeformFilterWrapper

class GlSurfaceListener(private val dialog: BeautyDialog): ImageRenderer2.SurfaceCreatedCallback {

    private fun setupDeformFilter(dialog: BeautyDialog) {
        Log.d("dddd", "body gl surface event")

        var imgW = dialog.getSourceBitmapFor()!!.width.toFloat()
        var imgH = dialog.getSourceBitmapFor()!!.height.toFloat()


        dialog.getGlSurfaceView()!!.apply {
           // The smaller ratio fits the whole image inside the viewport. For example, a 1080x1920
           // viewport and a 2160x2880 image give min(0.5, 0.667) = 0.5.
           val initialScale = (renderViewport.width / imgW).coerceAtMost(renderViewport.height / imgH)
            dialog.setStickerScale(initialScale)

            val bitmapAspectRatio = imgW / imgH
            // With the example above the aspect ratio is 0.75, so the left offset is (1920*0.75 -
            // 1080)/2 = 180 and the top offset is (1080/0.75 - 1920)/2 = -240.
            val surfaceAspectRatio = renderViewport.height * bitmapAspectRatio - renderViewport.width
            val allowedOffsetLeft = surfaceAspectRatio / 2
            val surfaceAspectRatioTop =
                (renderViewport.width / bitmapAspectRatio) - renderViewport.height
            val allowedOffsetTop = surfaceAspectRatioTop / 2

            dialog.getPhotoEditor()?.setOffset(allowedOffsetLeft, allowedOffsetTop)
        }

        dialog.fetchPoseDetectorFor()

        // The deform grid is created at the displayed size when the image is scaled down
        if (dialog.getStickerScale() < 1f) {
            // The scale only shrinks the grid and never enlarges it: with scale 0.5, a 2160x2880
            // image gives a 1080x1440 grid.
            imgW *= dialog.getStickerScale()
            imgH *= dialog.getStickerScale()
        }
        dialog.setDeformFilter(CGEDeformFilterWrapper.create(imgW.toInt(), imgH.toInt(), 10f))

        Log.d("dddd", "mDeformWrapper = ${dialog.getDeformFilter() == null}")
        if (dialog.getDeformFilter() != null) {
            // The filter is attached and processed only when creation returned a non-null wrapper;
            // otherwise the image handler keeps no deform filter.
            dialog.getDeformFilter()?.setUndoSteps(200)
            val imageHandler = dialog.getGlSurfaceView()?.imageHandler
            imageHandler?.setFilterWithAddres(dialog.getDeformFilter()!!.nativeAddress)
            imageHandler?.processFilters()
        }
        // Posted to the photo editor's view queue, so the layout change runs there after the
        // filter is set up.
        dialog.getPhotoEditor()?.post {
            layoutPhotoView(dialog)
        }
    }


    private fun layoutPhotoView(dialog: BeautyDialog) {
        dialog.getGlSurfaceView()!!.apply {
            val params = FrameLayout.LayoutParams(renderViewport.width, renderViewport.height)
            params.gravity = Gravity.CENTER
            dialog.getPhotoEditor()?.layoutParams = params
        }
    }

    override fun onSurfaceCreated() {
        Log.d("dddd", "body gl surface created")
        dialog.getGlSurfaceView()?.setImageBitmap(dialog.getSourceBitmapFor())
        dialog.getCurtainView()?.setContentSize(dialog.getGlSurfaceView()!!.renderViewport.width, dialog.getGlSurfaceView()!!.renderViewport.height)
        // Runs the rest of the setup on the surface's own event queue rather than inside this
        // callback.
        dialog.getGlSurfaceView()?.queueEvent { setupDeformFilter(dialog) }
    }

}

// The photo view is laid out at the viewport's size and centred right after this (layoutPhotoView),
// so its content needs no offset of its own.
@Suppress("UNUSED_PARAMETER")
private fun PhotoEditorView.setOffset(left: Float, top: Float) {}
