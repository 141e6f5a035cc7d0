package com.caltefen.lovecollage.main.activity

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R.id as Ids

internal fun OverlayLoadCoroutine(egitImageActivity: EditImageActivity) {
    egitImageActivity.findViewById<RecyclerView>(Ids.overlayRecyclerView)
        ?.adapter = EditImageActivity.getOverlayAdapter(egitImageActivity)
    // Active recycler and layout are recorded before showLayout runs.
    EditImageActivity.setActiveRecyclerView(egitImageActivity, egitImageActivity.findViewById(Ids.toolsRecyclerView))
    EditImageActivity.setActiveLayout(egitImageActivity, egitImageActivity.findViewById(Ids.overlayLayout))
    egitImageActivity.findViewById<ImageView>(Ids.overlayActionIcon)?.visibility = View.VISIBLE
    // The overlay slider is reset to 100 each time the overlay opens.
    egitImageActivity.findViewById<SeekBar>(Ids.overlaySeekBar)?.progress = 100
    egitImageActivity.setLoadingVisible(false)
    EditImageActivity.showLayout(
        egitImageActivity,
        egitImageActivity.findViewById<ConstraintLayout>(Ids.overlayLayout)
    )
    // Called last, after the overlay layout is shown and progress is off.
    EditImageActivity.onOverlayLoaded(egitImageActivity)
}
