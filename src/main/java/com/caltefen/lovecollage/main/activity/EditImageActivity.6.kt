package com.caltefen.lovecollage.main.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.imageeditor.ImageEditViewModel
import app.offers.OfferListener
import app.offers.PromoOfferDialog
import app.promo.SharedPrefs
import app.support.ImageUtil as ImageSaver
import app.textstyle.TextEditorDialog
import app.textstyle.TextStyle
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashBackgroundFragment
import editing.EditMode
import editing.EditingToolsAdapter
import floatingwidget.MainActivity2
import frames.FrameListener
import instagram.InstaDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cyretor.CyreTorListener
import paint.OnColorSelectedListener
import paint.OnSizeChangedListener
import rating.RatingListener
import sticker.AddTextAction
import toolpanel.ToolPanel
import ui.crop.CropDialogFragment
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import utils.BitmapUtils
import java.io.File
import java.io.FileOutputStream

class EditImageActivity : MainActivity2(), PhotoEditorListener, View.OnClickListener,
    ToolPanel.OnToolPanelListener, CropDialogFragment.CropCallback, InstaDialogFragment.ResultCallback,
    SplashBackgroundFragment.SplashBackgroundListener, MosaicDialogFragment.MosaicResultListener,
    EditingToolsAdapter.OnToolSelectedListener, FilterListener, FrameListener,
    CyreTorListener, RatingListener, OnColorSelectedListener, OnSizeChangedListener {

    private var currentMode: EditMode = EditMode.NONE

    private var viewModel: ImageEditViewModel? = null
    private var eventName: String? = null
    private var eventIconRes = 0
    private var hasEdited = false
    private val appliedEdits = ArrayList<String>()

    private var listener: TextEditorDialog.TextEditorListener? = null

    private var drawingLayer: DrawingLayer? = null

    private var currentTab = 0

    private lateinit var bannerView: TextView
    private lateinit var titleView: TextView
    private var pendingPosition = 0

    private var isLocked = false

    private val bitmapHistory: MutableList<Bitmap> = ArrayList()
    private var viewPager: ViewPager? = null

    private var editCount = 0

    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * All six tool panels slide down whether or not they are open.
     */
    private fun hideAllPanels() {
        slideDown(findViewById<ConstraintLayout>(R.id.paintLayout))
        slideDown(findViewById<ConstraintLayout>(R.id.effectLayout))
        slideDown(findViewById<ConstraintLayout>(R.id.filterLayout))
        slideDown(findViewById<ConstraintLayout>(R.id.textLayout))
        slideDown(findViewById<ConstraintLayout>(R.id.adjustLayout))
        slideDown(findViewById<ConstraintLayout>(R.id.overlayLayout))
    }

    /**
     * An interstitial may show only when the bitmap is not watermarked. Mode always resets to
     * NONE.
     */
    private fun setEditorBitmap(bitmap: Bitmap, isWatermarked: Boolean) {
        val photoView = findViewById<PhotoEditorView>(R.id.photoEditorView)
        photoView!!.setImageSource(bitmap)
        currentMode = EditMode.NONE
        if (!isWatermarked) {
            showInterstitialIfNeeded()
        }
    }

    // Merges the brush drawing into the current photo and closes the paint panel.
    private fun applyBrushDrawing() {
        drawingLayer!!.setBrushDrawingMode(false)
        findViewById<ImageView>(R.id.imgPaintUndo)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.imgPaintRedo)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.imgPaintEraser)!!.visibility = View.GONE
        slideDown(findViewById<ConstraintLayout>(R.id.paintLayout))
        slideUp(findViewById<RecyclerView>(R.id.rvConstraintTools))
        showToolsList(findViewById<RecyclerView>(R.id.rvConstraintTools)!!)
        val currentBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)!!.currentBitmap
        val drawBitmap = drawingLayer!!.getBrushDrawingView().drawBitmap
        // The result takes the size and config of the drawing layer, so strokes keep their pixel
        // positions. A 1080x1350 photo drawn on a 720x900 layer is scaled to 720x900 first.
        val bitmap = Bitmap.createBitmap(drawBitmap.width, drawBitmap.height, drawBitmap.config)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(
            BitmapUtils.resize(currentBitmap, drawBitmap.width, drawBitmap.height),
            Matrix(),
            null
        )
        // Strokes are drawn after the photo so they sit on top of it.
        canvas.drawBitmap(drawBitmap, 0.0f, 0.0f, null)
        findViewById<PhotoEditorView>(R.id.photoEditorView)!!.setImageSource(bitmap)
        // The layers are cleared only after the strokes are merged into the new source, so they
        // are not shown twice.
        drawingLayer!!.clearAllViews()
        setEditingEnabled(false)
        scheduleFit()
    }

    // Hides the filtered preview while the compare button is held down.
    private fun onCompareTouch(view: View, event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 0.0f
                true
            }

            MotionEvent.ACTION_UP -> {
                findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 1.0f
                false
            }

            else -> true
        }
    }

    private fun openSaveAndShare(path: String) {
        logEvent("editor_save_open_share", null)
        val intent = Intent(this, SaveAndShareActivity::class.java)
        intent.putExtra("path", path)
        // The watermark flag is the inverse of isLocked.
        intent.putExtra("hasWatermark", !isLocked)
        startActivity(intent)
        // The editor finishes, so back from the share screen does not return here.
        finish()
    }

    private fun registerTextListener() {
        val textEditorDialogFragment = TextEditorDialog.create(this)
        val textListener = object : TextEditorDialog.TextEditorListener {
            override fun onCancel() {
                val canvas = findViewById<PhotoEditorView>(R.id.photoEditorView)
                // Cancelling the text editor with no stickers on the canvas leaves through
                // onBackPressed.
                if (canvas!!.stickers.isEmpty()) {
                    onBackPressed()
                }
            }

            override fun onDone(addTextProperties: TextStyle) {
                val canvas = findViewById<PhotoEditorView>(R.id.photoEditorView)
                canvas!!.addAction(AddTextAction(this@EditImageActivity, addTextProperties))
            }
        }
        listener = textListener
        textEditorDialogFragment?.setListener(textListener)
    }

    /**
     * With a promo active, the offer dialog replaces the paywall. Claim subscribes and cancel
     * opens the model URL. Otherwise the paywall result comes back through activityResultLauncher.
     */
    private fun showUnlockOptions(from: String) {
        if (SharedPrefs.instance.isPromoActive()) {
            val dialog = PromoOfferDialog.FACTORY.create()
            dialog.setListener(object : OfferListener {
                override fun onClaim() {
                    subscribeToModeChanges()
                }

                override fun cancel() {
                    openModelUrl()
                }
            })
            dialog.show(supportFragmentManager, "PromoOfferDialog")
        } else {
            val intent = Intent(this@EditImageActivity, PaywallActivity::class.java)
            intent.putExtra("FROM", from)
            intent.putExtra("UNLOCK", true)
            activityResultLauncher.launch(intent)
        }
    }

    /**
     * Only RESULT_OK is handled. A result without data counts as no purchase, and the flow falls
     * through to openModelUrl.
     */
    private fun onPaywallResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val withPurchase = if (result.data != null) {
                result.data!!.extras!!.getBoolean("withPurchase")
            } else {
                false
            }
            if (withPurchase) {
                subscribeToModeChanges()
                return
            }
            Log.d("LogApp", "The rewarded interstitial ad is ready.")
            openModelUrl()
        }
    }

    private fun setSaveIconsEnabled(available: Boolean) {
        val iconList = findViewById<RecyclerView>(R.id.rvFilterView)
        (iconList?.adapter as FilterAdapter?)?.setShowAds(available)

        // Both save icons are set to ic_yes whatever the value of available. Only the filter
        // adapter reads the flag.
        setButtonIcon(
            findViewById<ImageView>(R.id.imgSaveFilter)!!,
            R.drawable.ic_yes,
        )
        setButtonIcon(
            findViewById<ImageView>(R.id.imgSaveOverlay)!!,
            R.drawable.ic_yes,
        )
    }

    private fun applyFilter() {
        logEvent("filter_apply", null)
        appliedEdits.add("filter_apply")
        // The filter is baked into the bitmap before the panel closes. The preview is dropped only
        // after that.
        viewModel!!.saveFilterAsBitmap(findViewById<PhotoEditorView>(R.id.photoEditorView)!!)
        val actionsLayout = findViewById<ImageView>(R.id.imgCompareFilter)
        actionsLayout!!.visibility = View.GONE
        showToolsList(findViewById<RecyclerView>(R.id.rvConstraintTools)!!)
        slideDown(findViewById<ConstraintLayout>(R.id.filterLayout))
        slideUp(findViewById<RecyclerView>(R.id.rvConstraintTools))
        showEditorControls()
        viewModel!!.previewBitmap = null
        currentMode = EditMode.NONE
        scheduleFit()
    }

    private fun setPanelsEnabled(enabled: Boolean) {
        // Panels that are null are skipped.
        getLutFilterHandler()?.setEnabled(enabled)
        getBlurFilterHandler()?.setEnabled(enabled)
        getEdgeFilterHandler()?.setEnabled(enabled)
        getArtPanel()?.setEnabled(enabled)
        getBeautyPanel()?.setEnabled(enabled)
        getFacePanel()?.setEnabled(enabled)
        getOverlayPanel()?.setEnabled(enabled)
        getSplashPanel()?.setEnabled(enabled)
        getMosaicFilterHandler()?.setEnabled(enabled)
        getMagicPanel()?.setEnabled(enabled)
        getFramePanel()?.setEnabled(enabled)
        getStickerPanel()?.setEnabled(enabled)
    }

    private fun applyOverlay() {
        logEvent("overlay_apply", null)
        appliedEdits.add("overlay_apply")
        viewModel!!.saveFilterAsBitmap(findViewById<PhotoEditorView>(R.id.photoEditorView)!!)
        slideDown(findViewById<ConstraintLayout>(R.id.overlayLayout))
        slideUp(findViewById<RecyclerView>(R.id.rvConstraintTools))
        val actionsLayout = findViewById<ImageView>(R.id.imgCompareOverlay)
        actionsLayout!!.visibility = View.GONE
        showEditorControls()
        currentMode = EditMode.NONE
        showToolsList(findViewById<RecyclerView>(R.id.rvConstraintTools)!!)
        scheduleFit()
    }

    /**
     * Filter, sticker and overlay modes are applied here directly. The other listed modes signal
     * the view model through successData. NONE and unlisted modes only log, and a null eventName
     * is logged as "null".
     */
    private fun onRewardedWatched() {
        if (currentMode == EditMode.BEAUTY) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.MAGIC) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.SELFIE) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.FACE) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.FILTER) {
            findViewById<ImageView>(R.id.imgFilterLock)?.visibility = View.GONE
            applyFilter()
        } else if (currentMode == EditMode.STICKER) {
            findViewById<ImageView>(R.id.imgStickerLock)!!.visibility = View.GONE
            applySticker()
        } else if (currentMode == EditMode.FRAMES) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.OVERLAY) {
            findViewById<ImageView>(R.id.imgOverlayLock)?.visibility = View.GONE
            applyOverlay()
        } else if (currentMode == EditMode.ART) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.SPLASH) {
            viewModel?.successData?.value = true
        }
        logEvent("rewarded_watched_$eventName", null)
    }

    private fun applySticker() {
        logEvent("sticker_apply", null)
        appliedEdits.add("sticker_apply")
        findViewById<PhotoEditorView>(R.id.photoEditorView)!!.handlingSticker = null
        findViewById<PhotoEditorView>(R.id.photoEditorView)!!.setEditable(true)
        findViewById<SeekBar>(R.id.sbStickerAlpha)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.imgAddSticker)!!.visibility = View.GONE
        // The sticker state is saved only when at least one sticker exists. Clearing
        // handlingSticker first leaves no sticker selected when it is saved.
        if (!findViewById<PhotoEditorView>(R.id.photoEditorView)!!.stickers.isEmpty())
            viewModel!!.saveSticker(drawingLayer!!)
        currentMode = EditMode.NONE
        scheduleFit()
    }

    private fun saveBitmapAsFile() {
        showLoading(this, true)

        // The file and watermark work runs on the IO dispatcher. The loading indicator is hidden
        // from a Main launch because views may only be touched on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            if (isPurchased()) {
                viewModel?.sourceBitmap =
                    findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap
            } else {
                // Unpurchased saves also keep an unwatermarked copy in the cache dir. Each save
                // overwrites it. The quality value of 100 has no effect for PNG. A null or
                // recycled bitmap leaves the file empty.
                try {
                    val outputFile = File(cacheDir, "unmarked_img.jpg")
                    FileOutputStream(outputFile).use { outputStream ->
                        val bitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap
                        if (bitmap != null && !bitmap.isRecycled) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                            outputStream.flush()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The watermarked copy becomes the source that ImageSaver writes.
                viewModel?.sourceBitmap =
                    addWatermark(findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap)
            }
            val imgs = ImageSaver.saveBitmap(viewModel?.sourceBitmap, this@EditImageActivity)
            // If saveBitmap returns null, imgs!! throws inside this try, so the scan is skipped
            // and a null path is stored below.
            try {
                MediaScannerConnection.scanFile(
                    this@EditImageActivity, arrayOf(imgs!!.absolutePath), null
                ) { _, _ -> }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            setSavedFilePath(imgs?.absolutePath)

            if (viewModel?.isReady() == true && getOutputName() != null) {
                setLastPath("save")
                showControlsFor()
            }

            lifecycleScope.launch(Dispatchers.Main) {
                showLoading(this@EditImageActivity, false)
            }
        }
    }

    /**
     * The view moves down by its own height. A view not yet laid out has height 0 and does not
     * move, and a null view throws.
     */
    private fun slideDown(view: View?) {
        ObjectAnimator.ofFloat(view, "translationY", 0.0f, view!!.height.toFloat()).start()
    }

    /**
     * The view returns from its own height to its resting position.
     */
    private fun slideUp(view: View?) {
        ObjectAnimator.ofFloat(view, "translationY", view!!.height.toFloat(), 0.0f).start()
    }

    companion object {
    }
}
