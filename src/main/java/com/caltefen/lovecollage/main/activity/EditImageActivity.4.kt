package com.caltefen.lovecollage.main.activity

import android.media.ThumbnailUtils
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ads2.AdManager
import app.imageeditor.ImageEditViewModel
import app.textstyle.TextEditorDialog
import cyretor.CyreTorListener
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.google.android.ads.nativetemplates.TemplateView
import editing.EditingToolsAdapter
import floatingwidget.MainActivity2
import instagram.InstaDialogFragment
import kotlinx.android.synthetic.main.activity_edit_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rating.RatingListener
import image.ImageListener
import tools.ToolPanel
import ui.crop.CropDialogFragment
import ui.filter.BitmapScaler
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import panel.PanelCallback
import panel.PanelListener

class EditImageActivity : MainActivity2(), PhotoEditorListener, View.OnClickListener, ToolPanel.Listener, CropDialogFragment.CropCallback, PanelListener, PanelCallback, InstaDialogFragment.ResultCallback, SplashDialogFragment.SplashCallback, MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener,
        FilterListener, ImageListener, CyreTorListener, RatingListener {

    companion object

    private var adViewBottom: TemplateView? = null
    private var viewModel: ImageEditViewModel? = null
    private var listener: TextEditorDialog.TextEditorListener? = null


    private var currentTab = 0


    private fun showNativeBanner() {
        // Only the variant "0" loads a banner by id; any other value, including null when
        // viewModel is null, shows the native template instead.
        val name = if (viewModel?.getBannerVariant(this) == "0") {
            val id = viewModel?.getAdBannerId(this)
            viewModel?.loadBannerAd(
                this,
                adId = id!!
            )

            Log.d("LogApp", "nativeBannerAd: ${AdManager.getInstance()?.getNativeAd()}")

            "load banner"
        } else {
            AdManager.getInstance()?.let {
                // adViewBottom must be assigned before this branch runs.
                it.showNativeBanner(this, true, adViewBottom!!)
            }

            "show native banner"
        }

        Log.d("LogApp", name)
    }

    private fun loadOverlayBitmap() {
        showLoading(true)
        lifecycleScope.launch(Dispatchers.Default) {
            // Cleared first so repeated loads do not duplicate previews.
            overlayBitmaps.clear()


            val originalImage = photoEditorView!!.currentBitmap
            if (originalImage != null && !originalImage.isRecycled) {
                // Previews are built from a 150x150 centre-cropped thumbnail rather than the full
                // image.
                val squareBitmap = ThumbnailUtils.extractThumbnail(originalImage, 150, 150)
                overlayBitmaps.addAll(BitmapScaler.getLstBitmapWithOverlay(squareBitmap))
                overlayAdapter = FilterAdapter(
                    overlayBitmaps,
                    this@EditImageActivity,
                    this@EditImageActivity,
                    listOf(*BitmapScaler.OVERLAY_CONFIG),
                    true
                )
                // showLoading touches views, so it is posted back to the main thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoading(false)
                }
            }
        }
    }

    private fun loadRewardedAd(adId: String) {
        Log.d("LogApp", "load rewarded")
        // Skips loading while an ad is already held, so repeated calls start no second request.
        if (AdManager.getInstance()!!.rewardedAd == null) {
            Log.d("LogApp", "rewarded ad null")
            AdManager.getInstance()!!.loadRewardedAd(this, adId)
        }
    }


}
