/*
 * Opens the overlay tool panel. It attaches the overlay adapter, stores the tools list and overlay
 * layout as the active ones, shows the action icon, sets the seek bar to 100, hides loading,
 * displays the layout, and notifies the activity last.
 */
package com.caltefen.lovecollage.main.activity

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R.id as Ids

internal fun OverlayLoadCoroutine(editImageActivity: EditImageActivity) {
    // Safe calls skip views missing from the layout. setActiveRecyclerView and setActiveLayout get
    // whatever findViewById returns, null included.
    editImageActivity.findViewById<RecyclerView>(Ids.overlayRecyclerView)
        ?.adapter = EditImageActivity.getOverlayAdapter(editImageActivity)
    EditImageActivity.setActiveRecyclerView(editImageActivity, editImageActivity.findViewById(Ids.toolsRecyclerView))
    EditImageActivity.setActiveLayout(editImageActivity, editImageActivity.findViewById(Ids.overlayLayout))
    editImageActivity.findViewById<ImageView>(Ids.overlayActionIcon)?.visibility = View.VISIBLE
    editImageActivity.findViewById<SeekBar>(Ids.overlaySeekBar)?.progress = 100
    editImageActivity.setLoadingVisible(false)
    EditImageActivity.showLayout(
        editImageActivity,
        editImageActivity.findViewById<ConstraintLayout>(Ids.overlayLayout)
    )
    EditImageActivity.onOverlayLoaded(editImageActivity)
}
