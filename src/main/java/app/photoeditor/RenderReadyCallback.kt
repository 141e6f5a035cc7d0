/*
 * When the GL renderer reports it is ready, shows the dialog's preview bitmap. On the GL thread it
 * then fits the default bitmap into the render viewport, creates a deform filter at the fitted
 * size and attaches it to the image handler. If no landmark detector exists yet, it schedules
 * preview loading through the dialog. Finally it resizes the preview view to the viewport and
 * centers it.
 */
package app.photoeditor

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import app.gl.ImageRenderer2
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import org.wysaid.nativePort.CGEDeformFilterWrapper

class RenderReadyCallback(private val dialog: SelfieDialog): ImageRenderer2.RenderCallback {

    override fun onRenderReady() {
        dialog.adsVisible = dialog.hostActivity().adsVisible
        dialog.glView?.setImageBitmap(dialog.previewBitmap)
        // queueEvent defers the filter setup to the view's GL thread instead of running it in this
        // callback.
        dialog.glView?.queueEvent {
            initDeformFilter(dialog)
        }
    }

    private fun initDeformFilter(dialog: SelfieDialog) {
        var with = dialog.defaultBitmap!!.width.toFloat()
        var height = dialog.defaultBitmap!!.height.toFloat()

        // Fit factor: a 2000x1000 bitmap in a 1000x1000 viewport gives min(0.5, 1.0) = 0.5.
        dialog.scale = Math.min(dialog.glView?.renderViewport!!.width / with, dialog.glView?.renderViewport!!.height / height)
        var w:Float = with/height
        // offsets of the bitmap inside the render viewport when fitted by aspect ratio
        var fX = (dialog.glView?.renderViewport!!.height*w-dialog.glView?.renderViewport!!.width)/2
        // Same example: w = 2, fX = (1000*2-1000)/2 = 500 and fY = (1000/2-1000)/2 = -250.
        var fY = ((dialog.glView?.renderViewport!!.width/w)-dialog.glView?.renderViewport!!.height)/2

        (dialog.view?.findViewById<View>(R.id.preview) as PhotoEditorView?)?.setScaleDeform2(fX, fY)
        Log.d("dddd", "scale = "+dialog.scale)
        Log.d("dddd", "bwith = "+dialog.defaultBitmap!!.width)
        Log.d("dddd", "bheight = "+dialog.defaultBitmap!!.height)
        Log.d("dddd", "with = "+dialog.glView?.renderViewport?.width)
        Log.d("dddd", "height = "+dialog.glView?.renderViewport?.height)
        if(dialog.landmarks == null)
        {
            dialog.schedulePreviewLoadFor()
        }

        // the deform filter works on the downscaled size when the image is shrunk
        if (dialog.scale < 1) {
            with *= dialog.scale
            height *= dialog.scale
        }

        // With the example, the filter is 1000x500; a scale of 1 or more keeps the bitmap's own
        // size.
        dialog.deformFilter = CGEDeformFilterWrapper.create(with.toInt(), height.toInt(),10f)
        if (dialog.deformFilter != null) {
            dialog.deformFilter!!.setUndoSteps(200)
            val handler = dialog.glView?.imageHandler
            handler!!.setFilterWithAddres(dialog.deformFilter!!.getNativeAddress())
            handler.processFilters()
        }

        var image = (dialog.view?.findViewById<View>(R.id.preview) as PhotoEditorView?)
        // post moves centering from the GL thread to the preview's UI thread, where its layout
        // params can be changed.
        image?.post(object : Runnable {
            override fun run() {
                centerPreview(dialog)
            }
        })
    }

    private fun centerPreview(dialog: SelfieDialog) {
        // The preview is sized to the render viewport, so it covers exactly the rendered area.
        val params = RelativeLayout.LayoutParams(dialog.glView?.renderViewport!!.width, dialog.glView?.renderViewport!!.height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        (dialog.view?.findViewById<View>(R.id.preview) as PhotoEditorView?)?.layoutParams = params
    }
}
