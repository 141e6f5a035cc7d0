package ui.toolbar

import com.caltefen.lovecollage.view.DrawBitmapModel

/** Told which stamp brush the user picked in the magic brush strip. */
interface ToolbarListener {
    fun onDrawBitmap(drawBitmapModel: DrawBitmapModel)
}
