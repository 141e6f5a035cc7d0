package com.caltefen.lovecollage.main.activity

import adjust.AdjustAdapter
import adjust.AdjustListener
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import art.gallery.ArtFragment
import floatingwidget.MainActivity2
import app.beauty.BeautyDialog
import cyretor.CyreTorDialog
import cyretor.CyreTorResultListener
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashFragment
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.RecyclerTabLayout
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.StickerTabAdapter
import com.caltefen.lovecollage.editor.filterscolor.DegreeSeekBar
import com.caltefen.lovecollage.view.DrawBitmapModel
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.view.PhotoEditorListener as ViewListener
import com.caltefen.lovecollage.view.ViewType
import ui.crop.CropDialogFragment
import editing.EditMode
import editing.EditingToolsAdapter
import com.caltefen.fitpix.R.id as ViewIds
import face.FaceDialog
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import app.imageeditor.ImageEditViewModel
import instagram.InstaDialogFragment
import listeners.EditorActionListener
import listeners.EditorFeatureListener
import magic.MagicDialog
import org.wysaid.nativePort.CGENativeLibrary
import permission.PermissionDialog
import rating.RatingDialogListener
import app.photoeditor.SelfieDialog
import sticker.DrawableSticker as StickerItem
import support.copyBitmap

class EditImageActivity : MainActivity2(), ViewListener,
    View.OnClickListener, PermissionDialog.PermissionRationaleListener,
    CropDialogFragment.CropCallback, EditorFeatureListener, EditorActionListener,
    InstaDialogFragment.ResultCallback, SplashFragment.SplashListener,
    MosaicDialogFragment.MosaicResultListener, EditingToolsAdapter.OnToolSelectedListener,
    FilterListener, AdjustListener, CyreTorResultListener, RatingDialogListener {

    companion object {
        private val TAG: String = EditImageActivity::class.java.simpleName
    }

    private lateinit var dialog: AlertDialog
    private var eventName: String? = null
    private var eventIconRes: Int = 0
    private var eventTitle: String? = null
    private var viewModel: ImageEditViewModel? = null
    private var remoteConfig: com.google.firebase.remoteconfig.a? = null
    private var bannerAdHolder: FilterAdapter? = null
    private var filterAdapter: FilterAdapter? = null
    /**
     * Built on first use, which is the first ADJUST selection. Its listener is this activity, so
     * item changes come back through onAdjustChanged.
     */
    private val categoryAdapter: AdjustAdapter by lazy {
        AdjustAdapter().apply {
            setListener(this@EditImageActivity)
        }
    }
    private var imagePath: String = ""

    /**
     * Set true by SPLASH and false by BLUR just before showSplashDialog, so the shared splash
     * dialog can tell which of the two was chosen.
     */
    private var blackAndWhiteMode = false

    private var isLocked = false
    private var viewPager: ViewPager? = null
    private var currentMode: EditMode? = null
    private var drawingLayer: DrawingLayer? = null
    private var brushBlurLabel: TextView? = null
    /**
     * Set true when a premium filter, overlay or sticker preview is applied through
     * onPaywallRequested. Cleared when a free filter is picked through onFilterSelected.
     */
    private var hasEdited = false
    private val appliedEdits = ArrayList<String>()
    private val errorLogs = ArrayList<String>()

    @SuppressLint("ClickableViewAccessibility")
    private var touchListener: View.OnTouchListener? = null
    private var loadImageCallback: CGENativeLibrary.LoadImageCallback? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? =
        null

    /**
     * Picking a filter here hides both premium markers, the stripes and the custom pattern, and
     * clears hasEdited before the config is applied.
     */
    override fun onFilterSelected(config: String) {
        val strokeSeekbar = findCachedView(ViewIds.filterSeekBar) as SeekBar
        strokeSeekbar.visibility = View.VISIBLE
        val blackWhiteStripes = findCachedView(ViewIds.sqStipes) as ImageView
        blackWhiteStripes.visibility = View.GONE
        val coloredStripes = findCachedView(ViewIds.customPattern) as ImageView
        coloredStripes.visibility = View.GONE
        hasEdited = false
        applyFilter(config)
    }

    override fun onRemoveView(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onRemoveViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]")
    }


    /**
     * The returned bitmap replaces the editor image. Mode goes back to NONE and the view is
     * refitted to the new bitmap's size.
     */
    override fun onResult(bitmap: Bitmap) {
        logEvent("square_apply", null)
        appliedEdits.add("square_apply")
        val multiTouchListener: PhotoEditorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView
        multiTouchListener.setImageSource(bitmap)
        currentMode = EditMode.NONE
        scheduleFit()

    }

    override fun onCropResult(bitmap: Bitmap) {
        logEvent("crop_apply", null)
        appliedEdits.add("crop_apply")
        val multiTouchListener: PhotoEditorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView
        multiTouchListener.setImageSource(bitmap)
        currentMode = EditMode.NONE
        scheduleFit()
        showInterstitialIfNeeded()
    }

    /**
     * Stores the unlock context (event, icon, title, mode) before showing the unlock options for
     * event.
     */
    fun setEventState(event: String, iconRes: Int, title: String?, currentMode: EditMode) {
        this.currentMode = currentMode
        eventName = event
        eventIconRes = iconRes
        eventTitle = title
        showUnlockOptions(event)
    }

    override fun onStartViewChange(viewType: ViewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onMosaicCreated(bitmap: Bitmap) {
        logEvent("mosaic_apply", null)
        appliedEdits.add("mosaic_apply")
        val multiTouchListener: PhotoEditorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView
        multiTouchListener.setImageSource(bitmap)
        currentMode = EditMode.NONE
        showInterstitialIfNeeded()
    }

    override fun onAddView(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onAddViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]")
    }

    /**
     * Example with minValue 0 and maxValue 100: the step is (100 - 50) / 50 = 1, so intensity 75
     * gives 75 - 0 - 50 = 25 degrees. Intensity 0 gives -50 degrees and intensity 100 gives 50.
     */
    override fun onAdjustChanged(adjustModel: AdjustAdapter.AdjustModel) {
        // Maps the model's value between its bounds onto the seek bar's -50..50 degrees.
        val max = (adjustModel.maxValue - (adjustModel.minValue + adjustModel.maxValue) / 2) / 50
        (findCachedView(ViewIds.adjustSeekBar) as DegreeSeekBar?)!!.setCurrentDegrees(((adjustModel.intensity - adjustModel.minValue) / max).toInt() - 50)

    }

    override fun onDrawBitmap(drawBitmapModel: DrawBitmapModel) {
        drawingLayer!!.drawBitmap(drawBitmapModel)
    }

    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * A hit returns the stored view without a lookup. A miss calls findViewById and stores the
     * result only when it is non-null, so an id that is absent is looked up again on every call.
     * Stored views stay in viewCache for the life of the activity.
     */
    fun findCachedView(viewId: Int): View? {
        return viewCache[viewId] ?: findViewById<View>(viewId)?.also {
            viewCache[viewId] = it
        }
    }

    /**
     * FILTER and OVERLAY apply config at once as a preview and show a marker: the stripes for
     * OVERLAY, the custom pattern for FILTER. Every other mode adds bitmap to the editor as a
     * sticker and closes the sticker panel. Both paths set the icon and title used by the unlock
     * dialog.
     */
    override fun onPaywallRequested(
        name: String,
        iconRes: Int,
        currentMode: EditMode,
        config: String,
        bitmap: Bitmap?
    ) {
        hasEdited = true
        eventName = name
        this.currentMode = currentMode
        if (currentMode == EditMode.FILTER || currentMode == EditMode.OVERLAY) {
            applyFilter(config)
            if (currentMode == EditMode.OVERLAY) (findCachedView(ViewIds.sqStipes) as ImageView?)!!.visibility =
                View.VISIBLE
            else (findCachedView(ViewIds.customPattern) as ImageView?)!!.visibility = View.VISIBLE
            eventIconRes = R.drawable.ic_filter_two
            eventTitle = getString(R.string.unlock_dialog_title, getString(R.string.filter))
        } else {
            (findCachedView(ViewIds.stickerPremiumIcon) as ImageView?)?.visibility = View.VISIBLE
            (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.addSticker(StickerItem(BitmapDrawable(resources, bitmap)))
            slideDown(findCachedView(ViewIds.stickerPanel) as LinearLayout?)
            (findCachedView(ViewIds.stickerActionIcon) as ImageView?)!!.visibility = View.VISIBLE
            eventIconRes = R.drawable.ic_sticker_two
            eventTitle = getString(R.string.unlock_dialog_title, getString(R.string.sticker))
        }
    }

    /**
     * currentMode is set before the branch runs. After any branch, including ones with no action,
     * the editor's selected sticker is cleared through setHandlingSticker(null).
     */
    override fun onToolSelected(toolType: EditMode) {
        currentMode = toolType
        when (toolType) {

            // resetToolState runs before drawing is enabled, so the brush starts from a reset
            // state. Draw mode 1 is set after the panel is shown.
            EditMode.BRUSH -> {
                logEvent("brush_selected", null)
                errorLogs.add("brush_selected")
                resetToolState()
                drawingLayer!!.setDrawingEnabled(true)
                slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                slideUp(findCachedView(ViewIds.brushLayout) as ConstraintLayout?)
                hideEditorControls()
                setToolbarVisible(true)
                (findCachedView(ViewIds.brushLayout) as ConstraintLayout).revealView()
                drawingLayer!!.setDrawMode(1)
                scheduleFit()
            }

            // Touch on the editor is turned off so taps are not taken as image gestures while the
            // text panel is open. The banner is hidden while this panel is up.
            EditMode.TEXT -> {
                logEvent("text_selected", null)
                errorLogs.add("text_selected")
                hideEditorControls()
                (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.setTouchEnabled(false)
                registerTextListener()
                slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                slideUp(findCachedView(ViewIds.textLayout) as ConstraintLayout?)
                (findCachedView(ViewIds.textActionIcon) as ImageView?)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.adsBanner).visibility = View.GONE
                scheduleFit()
            }

            EditMode.ADJUST -> {
                logEvent("adjust_selected", null)
                errorLogs.add("adjust_selected")
                hideEditorControls()
                (findCachedView(ViewIds.adjustActionIcon) as ImageView?)?.visibility = View.VISIBLE
                (findCachedView(ViewIds.adjustSeekBar) as DegreeSeekBar?)?.setCurrentDegrees(0)
                (findCachedView(ViewIds.adjustRecyclerView) as RecyclerView?)?.adapter = categoryAdapter
                drawingLayer?.setItems(categoryAdapter.getItems())
                slideUp(findCachedView(ViewIds.adjustLayout) as ConstraintLayout?)
                slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                (findCachedView(ViewIds.adjustLayout) as ConstraintLayout).revealView()
                scheduleFit()
            }

            EditMode.FILTER -> {
                viewModel!!.currentFilter = getString(R.string.title_rewarded_filter)
                viewModel!!.downloadProgress = R.drawable.ic_filter_two
                logEvent("filter_selected", null)
                errorLogs.add("filter_selected")
                hideEditorControls()

                // On the first FILTER selection the list is only requested from the current
                // bitmap, and no panel is shown here. Once filterAdapter exists, the panel opens
                // with strength reset to 100.
                if (filterAdapter == null) {
                    viewModel?.loadFilters((findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap)
                } else {
                    (findCachedView(ViewIds.filterRecyclerView) as RecyclerView?)?.adapter = filterAdapter
                    slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                    slideUp(findCachedView(ViewIds.filterLayout) as ConstraintLayout?)
                    (findCachedView(ViewIds.filterActionIcon) as ImageView?)?.visibility = View.VISIBLE
                    (findCachedView(ViewIds.filterSeekBar) as SeekBar?)?.progress = 100
                    (findCachedView(ViewIds.filterLayout) as ConstraintLayout).revealView()
                    scheduleFit()
                }
            }

            EditMode.STICKER -> {
                setupStickerPager(viewPager)
                val recyclerTabLayout = findViewById<RecyclerTabLayout>(R.id.recycler_tab_layout)
                recyclerTabLayout.setUpWithAdapter(StickerTabAdapter(viewPager, this@EditImageActivity))
                recyclerTabLayout.setPositionThreshold(0.5f)
                recyclerTabLayout.setBackgroundColor(resources.getColor(R.color.basic_white))
                viewModel!!.currentFilter = getString(R.string.title_rewarded_sticker)
                viewModel!!.downloadProgress = R.drawable.ic_sticker_two
                logEvent("sticker_selected", null)
                errorLogs.add("sticker_selected")
                (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.setTouchEnabled(false)
                hideEditorControls()
                slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                slideUp(findCachedView(ViewIds.stickerLayout) as ConstraintLayout?)
                scheduleFit()
            }

            EditMode.OVERLAY -> {
                viewModel!!.currentFilter = getString(R.string.title_rewarded_overlay)
                viewModel!!.downloadProgress = R.drawable.ic_overlay_two
                logEvent("overlay_selected", null)
                errorLogs.add("overlay_selected")
                hideEditorControls()
                // Same pattern as FILTER: with no bannerAdHolder only loadOverlayBitmap runs.
                // Otherwise the horizontal list and panel are shown with the overlay strength at
                // 100, and setOverlayVisible(false) is called first.
                if (bannerAdHolder == null) {
                    loadOverlayBitmap()
                } else {
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.layoutManager =
                        LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.setHasFixedSize(true)
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.adapter = bannerAdHolder
                    slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                    slideUp(findCachedView(ViewIds.overlayLayout) as ConstraintLayout?)
                    (findCachedView(ViewIds.overlayActionIcon) as ImageView?)!!.visibility = View.VISIBLE
                    (findCachedView(ViewIds.overlaySeekBar) as SeekBar?)!!.progress = 100
                    setOverlayVisible(false)
                    (findCachedView(ViewIds.overlayLayout) as ConstraintLayout).revealView()
                    scheduleFit()
                }
            }

            EditMode.INSTA -> {
                logEvent("square_selected", null)
                errorLogs.add("square_selected")
                showInstaDialog()
            }

            // SPLASH and BLUR open the same dialog. Only blackAndWhiteMode differs between them.
            EditMode.SPLASH -> {
                viewModel!!.currentFilter = getString(R.string.title_rewarded_spalsh)
                viewModel!!.downloadProgress = R.drawable.ic_splash_two
                blackAndWhiteMode = true
                logEvent("splash_selected", null)
                errorLogs.add("splash_selected")
                showSplashDialog()
            }

            EditMode.BLUR -> {
                blackAndWhiteMode = false
                logEvent("blur_selected", null)
                errorLogs.add("blur_selected")
                showSplashDialog()
            }

            EditMode.MOSAIC -> {
                logEvent("mosaic_selected", null)
                errorLogs.add("mosaic_selected")
                showMosaicDialog()
            }

            EditMode.COLOR -> {
                // Unlike the other tools, COLOR logs no event and adds nothing to errorLogs.
                CyreTorDialog.newInstance(
                    this@EditImageActivity,
                    (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.currentBitmap,
                    isLocked
                )
            }

            EditMode.CROP -> {
                logEvent("crop_selected", null)
                errorLogs.add("crop_selected")
                CropDialogFragment.newInstance(
                    this,
                    this,
                    (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.currentBitmap,
                    isLocked
                )
            }

            // The dialog opens only while hasReachedLimit() is false. Before it opens,
            // viewModel.stickerBitmap is set to copyBitmap of the current image. Any exception
            // here is logged and swallowed, so the tool just does not open.
            EditMode.BEAUTY -> {
                logEvent("body_selected", null)
                try {
                    if (!hasReachedLimit()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.let { copyBitmap(it) }
                        BeautyDialog.show(this@EditImageActivity)
                    }
                } catch (e: Exception) {
                    Log.d("error", e.localizedMessage ?: e.toString())
                }
            }

            // Same guard and stickerBitmap hand-off as BEAUTY. A refit is also scheduled after the
            // dialog is shown.
            EditMode.SELFIE -> {
                logEvent("selfie_selected", null)
                try {
                    if (!hasReachedLimit()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.let { copyBitmap(it) }
                        SelfieDialog.show(this@EditImageActivity)
                        Log.d("dddd", "selfie show 2")
                        scheduleFit()
                    }
                } catch (e: Exception) {
                    Log.d("error", e.localizedMessage ?: e.toString())
                }
            }

            EditMode.FACE -> {
                logEvent("new_facetools_selected", null)
                try {
                    if (!hasReachedLimit()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.let { copyBitmap(it) }
                        FaceDialog.show(this@EditImageActivity)
                        Log.d("dddd", "face show 2")
                        scheduleFit()
                    }
                } catch (e: Exception) {
                    Log.d("error", e.localizedMessage ?: e.toString())
                }
            }

            EditMode.MAGIC -> {
                logEvent("magic_selected", null)
                try {
                    if (!hasReachedLimit()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.let { copyBitmap(it) }
                        MagicDialog.show(this@EditImageActivity)
                    }
                } catch (e: Exception) {
                    Log.d("error", e.localizedMessage ?: e.toString())
                }
            }

            // Frames are loaded through the view model with remoteConfig. The loading indicator is
            // shown here without waiting for the result.
            EditMode.FRAMES -> {
                viewModel?.currentFilter = getString(R.string.title_rewarded_frame)
                viewModel?.downloadProgress = R.drawable.ic_frame
                viewModel?.loadFrames(this, remoteConfig)
                showLoading(this, true)
                logEvent("frames_selected", null)
                scheduleFit()
            }

            // The rewarded title and icon are set before the limit check, so they are updated even
            // when the limit has been reached and the art dialog does not open.
            EditMode.ART -> {
                logEvent("art_selected", null)
                viewModel!!.currentFilter = getString(R.string.title_rewarded_art)
                viewModel!!.downloadProgress = R.drawable.ic_art_2

                try {
                    if (!hasReachedLimit()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.let { copyBitmap(it) }
                        ArtFragment().show(supportFragmentManager, "ArtDialog")

                    }
                } catch (e: Exception) {
                    Log.d("error", e.localizedMessage ?: e.toString())
                }
            }

            else -> {}
        }
        (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.setHandlingSticker(null)

    }

    /**
     * The bitmap is saved only when the permission was granted. A denial does nothing here.
     */
    override fun onPermissionResult(granted: Boolean, permission: String?) {
        if (granted) {
            saveBitmapAsFile()

        }
    }

}
