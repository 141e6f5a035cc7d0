package com.caltefen.lovecollage.main.activity

import adjust.AdjustAdapter
import adjust.AdjustListener
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads2.AdManager
import app.beauty.BeautyDialog
import app.imageeditor.ImageEditViewModel
import app.offers.OfferListener
import app.offers.PromoOfferDialog
import app.photoeditor.SelfieDialog
import app.promo.OurAppDialog
import app.promo.SharedPrefs
import app.support.ImageUtil
import app.support.KeyboardPopup
import app.support.KeyboardPopup.KeyboardHeightListener
import app.support.StickerCatalog
import app.support.copyBitmap
import app.textstyle.TextEditorDialog
import app.textstyle.TextStyle
import art.gallery.ArtFragment
import ui.color.ColorSelectListener as BrushColorListener
import ui.color.ColorSwatchAdapter
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.fitpix.R.id as ViewIds
import com.caltefen.lovecollage.PhotoApp
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.RecyclerTabLayout
import com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter.StickerTabAdapter
import com.caltefen.lovecollage.editor.filterscolor.DegreeSeekBar
import com.caltefen.lovecollage.view.DrawBitmapModel
import com.caltefen.lovecollage.view.DrawingLayer
import com.caltefen.lovecollage.view.PhotoEditorListener
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.view.ViewType
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import cyretor.CyreTorDialog
import editing.EditMode
import editing.EditingToolsAdapter
import editor.frames.FramesToolbarFragment
import face.FaceDialog
import floatingwidget.MainActivity2
import instagram.InstaDialogFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import keyboard.KeyboardUtils
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import magic.MagicDialog
import org.wysaid.nativePort.CGENativeLibrary
import rating.AdDialogFragment
import sticker.AddTextAction
import sticker.AlignIconEvent as AlignAction
import sticker.DeleteIconEvent as RemoveAction
import sticker.DrawableSticker
import sticker.EditIconEvent as EditAction
import sticker.EditorCanvas
import sticker.FlipIconEvent as FlipAction
import sticker.IconSticker
import sticker.Sticker
import sticker.ZoomIconEvent as ScaleAction
import ui.category.CategoryAdapter
import ui.category.CategoryListener
import ui.crop.CropDialogFragment
import ui.filter.BitmapScaler
import ui.filter.FilterAdapter
import ui.filter.FilterListener
import t4.ToolPanel
import ui.toolbar.ToolbarAdapter
import ui.toolbar.ToolbarListener
import utils.BitmapUtils
import utils.isTablet

/**
 * Editor screen that receives the callbacks of the tool panels, crop, splash, mosaic, filter,
 * shape, color and rating components through one activity.
 */
class EditImageActivity : MainActivity2(), View.OnClickListener, EditingToolsAdapter.OnToolSelectedListener, FilterListener,
    CropDialogFragment.CropCallback, InstaDialogFragment.ResultCallback, MosaicDialogFragment.MosaicResultListener,
    PhotoEditorListener, ToolPanel.OnStickerSelectedListener, SplashDialogFragment.SplashListener, AdjustListener,
    BrushColorListener, CategoryListener, ToolbarListener {

   private var eventName: String? = null
    private var mainToolbar: String? = null
   private var imageEditor: AdDialogFragment? = null
    private var hasEdited = false
    private var eventTitle: String? = null
   private var isLocked = false
    private var eventIconRes = 0
    private var adViewBottom: TemplateView? = null
    private var adViewTop: TemplateView? = null
    private var bannerView: TextView? = null
    private var currentFilterName: String? = null
    private val categoryAdapterLazy = lazy { CategoryAdapter(this,this) }
    private val bitmapHistory: MutableList<Bitmap> = ArrayList()
    private var bottomFrame: FrameLayout? = null
    private var viewModel: ImageEditViewModel? = null
    private var brushBlurLabel: TextView? = null
    private var brushMagicLabel: TextView? = null
    private var photoContainer: FrameLayout? = null
    private val canvasLazy = lazy { KeyboardPopup(this) }

    private var remoteConfig: FirebaseRemoteConfig? = null

    private var currentMode: EditMode? = null

    private var currentTab           = 0
    private var dialog: AlertDialog? = null
    private var drawingLayer: DrawingLayer? = null
    private var editCount  = 0
    private var isEdited = false
    private var listener: TextEditorDialog.TextEditorListener? = null
    private var menuAdapter: TextEditorDialog? = null
    private var outputName: String? = null
    private var pendingPosition = 0
    private var titleView: TextView? = null
    private var viewPager: ViewPager? = null
    private var preferences2: SharedPreferences? = null
    private var primaryFilterAdapter: FilterAdapter? = null
    private var filterAdapter: FilterAdapter? = null
    private var overlayAdapter: FilterAdapter? = null
    private val overlayBitmaps = ArrayList<Bitmap>()
    private var blackAndWhiteMode = false
    private var imagePath: String = ""

    // 0 = not saved yet, 1 = saving, 2 = saved
    private var count: Int = 0
    private var screenWidth: Int = 0
    /**
     * Built on first use, which is the first ADJUST selection. Its listener is this activity, so
     * item changes come back through onAdjustChanged.
     */
    private val categoryAdapter: AdjustAdapter by lazy {
        AdjustAdapter().apply {
            setListener(this@EditImageActivity)
        }
    }

    // Views of activity_edit_image that the back and click handlers name directly.
    private val photoEditorView: PhotoEditorView? get() = findViewById(ViewIds.photoEditorView)
    private val rvConstraintTools: RecyclerView? get() = findViewById(ViewIds.toolsRecyclerView)
    private val lyBrushEditor: ConstraintLayout? get() = findViewById(ViewIds.brushLayout)
    private val lyTextEditor: ConstraintLayout? get() = findViewById(ViewIds.textLayout)
    private val lyAdjustEditor: ConstraintLayout? get() = findViewById(ViewIds.adjustLayout)
    private val lyFilterEditor: ConstraintLayout? get() = findViewById(ViewIds.filterLayout)
    private val lyStickerEditor: ConstraintLayout? get() = findViewById(ViewIds.stickerLayout)
    private val lyStickerOptions: View? get() = findViewById(ViewIds.lyStickerOptions)
    private val lyMagicEditor: ConstraintLayout? get() = findViewById(ViewIds.lyMagicEditor)
    private val imgBrushEraser: ImageView? get() = findViewById(ViewIds.imgBrushEraser)
    private val imgSaveOverlay: ImageView? get() = findViewById(ViewIds.imgSaveOverlay)
    private val imgTickBrush: ImageView? get() = findViewById(ViewIds.imgTickBrush)
    private val imgTickText: ImageView? get() = findViewById(ViewIds.textActionIcon)
    private val imgTickAdjust: ImageView? get() = findViewById(ViewIds.adjustActionIcon)
    private val imgTickAgeFilter: ImageView? get() = findViewById(ViewIds.imgTickAgeFilter)
    private val imgTickSticker: ImageView? get() = findViewById(ViewIds.stickerActionIcon)
    private val imgTickFilter: ImageView? get() = findViewById(ViewIds.filterActionIcon)
    private val rcvStickers: RecyclerView? get() = findViewById(ViewIds.rcvStickers)
    private val rcvAdjustOptions: RecyclerView? get() = findViewById(ViewIds.adjustRecyclerView)
    private val rcvAngleOptions: RecyclerView? get() = findViewById(ViewIds.rcvAngleOptions)
    private val rcvMagicOptions: RecyclerView? get() = findViewById(ViewIds.rcvMagicOptions)

    /**
     * Each panel is built on first access, so screenWidth is read when the panel is first
     * opened, not when the activity is created.
     */
    private val tabsPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory1(), screenWidth, this) }
    private val mosaicPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory3(), screenWidth, this) }
    private val toolsPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory7(), screenWidth, this) }
    private val alignPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory5(), screenWidth, this) }
    private val shapesPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory8(), screenWidth, this) }
    private val textsPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory11(), screenWidth, this) }
    private val overlayPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory12(), screenWidth, this) }
    private val adjustPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory4(), screenWidth, this) }
    private val effectPanelLazy = lazy { ToolPanel(this, StickerCatalog.getCategory2(), screenWidth, this) }


    private var lastPath :String="src"
    private val appliedEdits = ArrayList<String>()
    private val errorLogs = ArrayList<String>()
    private var interstitialInterval : Int = 4
    private var adsEnabled = true

    private var showCount = 0

    @SuppressLint("ClickableViewAccessibility")
    private var touchListener = View.OnTouchListener { view, motionEvent ->
        onPhotoTouch(this, view, motionEvent)
    }

    // Loads the images requested by native filter configs from the app assets
    private var loadImageCallback: CGENativeLibrary.LoadImageCallback = object : CGENativeLibrary.LoadImageCallback {
        // Assets are resolved relative to the assets root. A missing file is logged and yields
        // null, so the native filter goes on without that image.
        override fun loadImage(path: String?, arg: Any?): Bitmap? {
            var inputStream: InputStream? = null
            try {
                val assets = assets
                inputStream = assets.open(path!!)
                Log.e("CGENative", "load bitmap")
            } catch (e: IOException) {
                Log.e("CGENative", e.localizedMessage)
                return null
            }
            // Decoding happens outside the try block, so only the open call can take the
            // IOException path.
            val bmp: Bitmap? = inputStream.use { BitmapFactory.decodeStream(it) }
            return bmp
        }

        // The native side is done with the bitmap once this runs, so its pixels are freed here.
        // The bitmap must not be reused after this callback.
        override fun loadImageOK(bmp: Bitmap?, arg: Any?) {
            Log.e("CGENative", "bitmap loaded")
            if (bmp != null) {
                bmp.recycle()
            }
        }

    }
    /**
     * The launcher is registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity reaches STARTED; a later call
     * would throw.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPaywallResult(this, result)
        }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onExitConfirmed(activity: EditImageActivity, di: DialogInterface, which: Int) {
        activity.exitEditor()
    }

    /**
     * The save runs only when the view model reports ready. lastPath is set to "exit" before
     * saveBeforeExit so that the save can tell it was triggered by leaving the editor.
     */
    private fun exitEditor() {
        if (viewModel!!.isReady()) {
            lastPath = "exit"
            sendCurrentPhoto()
        }

        // Locked sessions close at once. Otherwise finish is deferred until the interstitial's
        // close callback fires.
        if (isLocked) {
            finish()
        } else {
            AdManager.getInstance()?.showInterstitial(object : AdManager.AdCloseCallback {
                override fun onClosed() {
                    this@EditImageActivity.finish()
                }
            }, this)
        }
    }

    /**
     * -1 and -2 are AlertDialog.BUTTON_POSITIVE and BUTTON_NEGATIVE. getButton returns them only
     * after the dialog is shown, so this must run after show().
     */
    private fun tintDialogButtons(dialog: AlertDialog, activity: EditImageActivity, di: DialogInterface) {
        dialog.getButton(-1).setTextColor(activity.resources.getColor(R.color.lc_red))
        dialog.getButton(-2).setTextColor(activity.resources.getColor(R.color.lc_red))
    }

    /**
     * A null message throws at the first log call. isApply chooses the list: true records an
     * applied edit, false records an error entry.
     */
    private fun logBackend(message: String? ,isApply :Boolean=true){
        Log.d("BACKEND", message!!)
        if (isApply) {
            appliedEdits.add(message)
        } else {
            errorLogs.add(message)
        }
        Log.d("BACKEND", errorLogs.toString())
    }
    /**
     * The blur runs on the IO dispatcher to keep it off the UI thread. Showing the dialog and
     * clearing the loading state are posted back to Main.
     */
    private fun showInstaDialog() {
        setLoadingVisible(true)
        lifecycleScope.launch(Dispatchers.IO) {
            val photoEditorView = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            val srcBitmap = photoEditorView.currentBitmap

            // Only a bitmap with non-zero width and height is blurred and handed to the dialog.
            if (srcBitmap != null && srcBitmap.width > 0 && srcBitmap.height > 0) {
                val thumbnail = BitmapScaler.getBlurImageFromBitmap(srcBitmap, 5f)

                lifecycleScope.launch(Dispatchers.Main) {
                    InstaDialogCoroutine(this@EditImageActivity, thumbnail)
                }
            }
        }
    }


    /**
     * Picking a filter resets both sliders to their defaults. The filter slider goes to 100 and
     * the overlay slider to 70.
     */
    private fun applyFilter(filterName: String) {
        logEvent("filter_selected", null)
        drawingLayer!!.setFilter(filterName)
        val seekBar = findViewById<SeekBar?>(ViewIds.filterSeekBar)!!
        seekBar.setProgress(100)
        val seekBar1 = findViewById<SeekBar?>(ViewIds.overlaySeekBar)!!
        seekBar1.setProgress(70)
        // The intensity applied matches the slider just set. In overlay mode 70 on the slider
        // becomes 0.7 on the GL surface; every other mode uses 100, which is 1.0.
        if (currentMode === EditMode.OVERLAY) {
            val v = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            v.glSurfaceView.setFilterIntensity(0.7f)
        } else {
            val v = findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!
            v.setFilterIntensity(1f)
        }
    }

    /**
     * When ads are disabled the counter is left alone, so disabling ads does not use up the
     * interval.
     */
    private fun showInterstitialIfNeeded() {
        try {
            Log.d("dddd", "show nn count = " + showCount)
            if (!adsEnabled) return
            showCount++
            Log.d("dddd", "show nn count = " + showCount)
            // The interstitial decision compares the running count with interstitialInterval,
            // which defaults to 4, and also takes isLocked into account.
            if (isSameValue(showCount, interstitialInterval, isLocked)) {
                Log.d("dddd", "show nn inter")
                logEvent("extra_inter_show", null)
                AdManager.getInstance()?.showInterstitial(null, this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private val lutFilterLazy = lazy {
        ToolPanel(this, StickerCatalog.getCategory10(), screenWidth, this) }
    private fun getLutFilterHandler(): ToolPanel {return lutFilterLazy.value}
    private val blurFilterLazy = lazy {
        ToolPanel(this, StickerCatalog.getCategory0(), screenWidth, this) }
    private fun getBlurFilterHandler(): ToolPanel {return blurFilterLazy.value}

    @SuppressLint("NotifyDataSetChanged")
    private fun resetFilterTabs() {
        val w = findViewById<SeekBar?>(ViewIds.brushSize)
        if (w != null) {
            w.visibility = View.VISIBLE
        }
        val v = findViewById<RecyclerView?>(ViewIds.rvMagicBrush)
        if (v != null) {
            v.visibility = View.GONE
        }
        val s = findViewById<SeekBar?>(ViewIds.eraseSize)
        if (s != null) {
            s.visibility = View.GONE
        }
        val rv = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (rv != null) {
            // A fresh ToolbarAdapter replaces any earlier one, so the selection state on the
            // toolbar starts over.
            rv.adapter = ToolbarAdapter(this, this)
        }
        val main = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (main != null) {
            main.visibility = View.VISIBLE
        }
        val rb = findViewById<ImageView?>(ViewIds.imgErase)
        if (rb != null) {
            rb.setImageResource(R.drawable.erase)
        }
        // highlight the selected brush tab, clear the others
        if (brushMagicLabel != null) {
            brushMagicLabel!!.setBackground(
                resources
                    .getDrawable(
                        R.drawable.border_bottom
                    )
            )
        }
        if (brushMagicLabel != null) {
            brushMagicLabel!!.setTextColor(resources.getColor(R.color.lc_red))
        }
        if (findViewById<TextView?>(ViewIds.tvBrushColor) != null) {
            findViewById<TextView?>(ViewIds.tvBrushColor)!!.setBackgroundResource(0)
        }
        if (findViewById<TextView?>(ViewIds.tvBrushColor) != null) {
            findViewById<TextView?>(ViewIds.tvBrushColor)!!.setTextColor(
                getResources().getColor(
                    R.color.text_color_edit
                )
            )
        }
        if (brushBlurLabel != null) {
            brushBlurLabel!!.setBackgroundResource(0)
        }
        if (brushBlurLabel != null) {
            brushBlurLabel!!.setTextColor(getResources().getColor(R.color.text_color_edit))
        }
        // The first toolbar item is the default layer. This indexing throws if items returns an
        // empty list.
        val d = ToolbarAdapter.items(this)[0]
        if (null != drawingLayer) {
            drawingLayer!!.drawBitmap(d)
        }
        if (drawingLayer != null)
            drawingLayer!!.setBrushMode(3)
        if (drawingLayer != null)
            drawingLayer!!.setExpanded(true)
        val rv1 = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        // The adapter is cast again after the replacement above, so the selection is set on the
        // new instance. The list is scrolled to the top and then redrawn.
        val tbAdapter = rv1?.adapter as ToolbarAdapter?
        tbAdapter?.setSelectedIndex(0)
        val rv2 = findViewById<RecyclerView?>(ViewIds.rvToolbar)
        if (rv2 != null) {
            rv2.scrollToPosition(0)
        }
        tbAdapter?.notifyDataSetChanged()
    }

    private val edgeFilterLazy = lazy {
        ToolPanel(this, StickerCatalog.getCategory9(), screenWidth, this)
    }
    private fun getEdgeFilterHandler(): ToolPanel {return edgeFilterLazy.value}

    private fun showMosaicDialog() {
        setLoadingVisible(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The list order is fixed: index 0 is an unblurred copy and index 1 is the same
                // image blurred at radius 8.
                val mosaicList: MutableList<Bitmap> = ArrayList<Bitmap>()
                // The copy is cloned so that work done on it does not touch the bitmap the editor
                // shows.
                val src =
                    BitmapScaler.cloneBitmap(findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!.getCurrentBitmap())
                mosaicList.add(src)
                val blur60 = BitmapScaler.getBlurImageFromBitmap(
                    findViewById<PhotoEditorView?>(ViewIds.photoEditorView)!!.currentBitmap,
                    8f
                )
                mosaicList.add(blur60)

                lifecycleScope.launch(Dispatchers.Main) {
                    MosaicDialogCoroutine(this@EditImageActivity, mosaicList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val colorFilterLazy = lazy {
        ToolPanel(this, StickerCatalog.getCategory6(), screenWidth, this) }

    private fun getColorFilterHandler(): ToolPanel {return colorFilterLazy.value}
    private fun getShapePanel(): ToolPanel {return shapesPanelLazy.value}

    private fun enableSnap() {
        photoEditorView?.setSnapEnabled(true)
    }

    private fun disableSnap() {
        photoEditorView?.setSnapEnabled(false)
    }

    private fun invertSelection() {
        drawingLayer?.invertSelection()
    }

    /** While stickers are being placed, the canvas takes touches for them. */
    private fun setStickerMode(enabled: Boolean) {
        photoEditorView?.setLocked(!enabled)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /** Shows the main tool list again with its items redrawn. */
    @SuppressLint("NotifyDataSetChanged")
    private fun showToolsList(view: RecyclerView?) {
        view?.visibility = View.VISIBLE
        view?.adapter?.notifyDataSetChanged()
    }

    private fun showDownloadDialog() {
        val view = LayoutInflater
            .from(this)
            .inflate(
                R.layout.download_model_progress,
                findViewById<ViewGroup>(android.R.id.content),
                false
            )

        // Back presses are handled in the key listener instead of by cancelling, so the dialog
        // never closes itself on back and the activity decides what back means.
        dialog = AlertDialog.Builder(this)
            .apply {
                // Reacting only to an uncancelled ACTION_UP forwards one press once, not once for
                // the down event and again for the up event.
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.action == KeyEvent.ACTION_UP &&
                        !event.isCanceled
                    ) {
                        onBackPressed()
                        true
                    } else {
                        false
                    }
                }
                setCancelable(false)
                setView(view)
            }
            .create()
        // The window exists once create() has run; size and gravity are set before show() so the
        // dialog first appears full width and centered.
        dialog?.window!!.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(
                Gravity.CENTER
            )
        }
        bannerView = view.findViewById(R.id.cancel)
        bannerView?.setOnClickListener { onCancelDownloadClick(this, it)}
        titleView = view.findViewById(R.id.title)

        dialog?.show()

    }

    /**
     * The dialog is dismissed before the download is cancelled; viewModel must already be set
     * here.
     */
    private fun onCancelDownloadClick(editImageActivity: EditImageActivity, view: View) {
        editImageActivity.dialog?.dismiss()
        editImageActivity.viewModel!!.cancelDownload()
        editImageActivity.logEvent("downloading_model_cancel", null)
    }


    /**
     * Both values come from viewModel, which must be assigned before this runs.
     */
    private fun openModelUrl() {
        showRewardedAd(viewModel!!.currentFilter.orEmpty(), viewModel!!.downloadProgress)
    }

    private fun onRewardToUse(earnedItem: RewardItem) {
        // eventName is joined as it is, so a null value gives the suffix "null".
        logEvent("rewarded_watch_" + eventName, null)
        onRewardedWatched()
    }

    private fun showPhotoSavedDialog(path: String) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false).setMessage(getString(R.string.photo_has_been_saved))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                logEvent("editor_save_dialog_ok", null)
                // While locked, OK only closes the dialog and neither the ad nor the save dialog
                // follows.
                if (!isLocked) {
                    // Either way openSaveAndShare(path) is reached once, after the ad when one is
                    // loaded, otherwise straight away.
                    if (AdManager.getInstance()?.interstitialAd != null) {
                        logEvent("editor_save_dialog_show_ad", null)
                        Log.d("dddd", "save, ad ok")
                        AdManager.getInstance()?.showInterstitial(SaveCompleteListener(this, path), this)
                    } else {
                        logEvent("editor_save_dialog_no_ad", null)
                        Log.d("dddd", "save, no ad")
                        openSaveAndShare(path)
                    }
                }
            }
        val savedDialog = builder.create()
        // Dialog buttons are only available once the dialog is showing, so the color is applied in
        // the show listener.
        savedDialog.setOnShowListener {
            savedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.lc_red))
            logEvent("editor_save_dialog_sh_ok", null)
        }
        savedDialog.show()
        logEvent("editor_save_dialog_sh", null)
    }


    private fun getCategoryAdapter(): CategoryAdapter {
        return categoryAdapterLazy.value
    }
    private fun getStickerAdapterSix(): ToolPanel {
        return colorFilterLazy.value
    }
    private fun getAdapterV(): ToolPanel {
        return effectPanelLazy.value
    }
    private fun getAdapterO(): ToolPanel {
        return overlayPanelLazy.value
    }
    private fun getAdapterP(): ToolPanel {
        return adjustPanelLazy.value
    }
    private fun getAdapterQ(): ToolPanel {
        return textsPanelLazy.value
    }
    private fun getAdapterS2(): ToolPanel {
        return mosaicPanelLazy.value
    }
    private fun getAdapterU(): ToolPanel {
        return tabsPanelLazy.value
    }
    private fun getAdapterX(): ToolPanel {
        return alignPanelLazy.value
    }
    private fun getAdapterW(): ToolPanel {
        return toolsPanelLazy.value
    }

    private fun getStickerAdapter(): KeyboardPopup {
        return canvasLazy.value
    }

    /**
     * Runs off the main thread; the completion listener is tied to this activity, so it is dropped
     * when the activity is destroyed.
     */
    private fun initFirebaseConfig() {
        lifecycleScope.launch(Dispatchers.Default) {
            remoteConfig = FirebaseRemoteConfig.getInstance()
            // Fetched values are reused for up to 3600 s (one hour) before a new fetch goes to the
            // network, and a fetch gives up after 11 s.
            val config = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(11)
                .build()
            remoteConfig?.setConfigSettingsAsync(config)
            // Defaults from the XML apply until a fetch activates. On failure the result is only
            // logged and the values already active stay in use.
            remoteConfig?.setDefaultsAsync(R.xml.remote_config_defs)
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener(this@EditImageActivity) { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                } else {
                    Log.i("BanerConfigurator", "Config params failed")
                }
            }
        }
    }

    /**
     * Both brush labels must be assigned before this is called.
     */
    private fun setToolbarVisible(isEnabled: Boolean) {
        val visibility = if (!isEnabled) View.GONE
        else View.VISIBLE
        findViewById<TextView>(R.id.titleText)!!.visibility = visibility
        brushMagicLabel!!.visibility = visibility
        brushBlurLabel!!.visibility = visibility
        findViewById<ImageView>(R.id.brushIcon)!!.visibility = visibility
        findViewById<ImageView>(R.id.adjustIcon)!!.visibility = visibility
        findViewById<ImageView>(R.id.frameIcon)!!.visibility = visibility
    }

    /**
     * Thirteen pages, each a four-column grid. getCount must match the positions handled below,
     * and a position with no branch gets no adapter.
     */
    private fun setupStickerPager(pager: androidx.viewpager.widget.ViewPager?) {
        pager?.setAdapter(object : androidx.viewpager.widget.PagerAdapter() {
            override fun getCount(): Int {
                return 13
            }

            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val inflater = LayoutInflater.from(baseContext)
                val layout = inflater.inflate(R.layout.sticker_items, null, false)


                val rv_list = layout.findViewById<RecyclerView>(R.id.rv)!!
                rv_list.setHasFixedSize(true)
                rv_list.layoutManager = GridLayoutManager(this@EditImageActivity, 4)

                when (position) {
                    0 -> {
                        rv_list.adapter = getBlurFilterHandler()
                    }
                    1 -> {
                        rv_list.adapter = getAdapterU()
                    }
                    2 -> {
                        rv_list.adapter = getAdapterV()
                    }
                    3 -> {
                        rv_list.adapter = getAdapterS2()
                    }
                    4 -> {
                        rv_list.adapter = getAdapterP()
                    }
                    5 -> {
                        rv_list.adapter = getAdapterX()
                    }
                    6 -> {
                        rv_list.adapter = getStickerAdapterSix()
                    }
                    7 -> {
                        rv_list.adapter = getAdapterW()
                    }
                    8 -> {
                        rv_list.adapter = getShapePanel()
                    }
                    9 -> {
                        rv_list.adapter = getEdgeFilterHandler()
                    }
                    10 -> {
                        rv_list.adapter = getLutFilterHandler()
                    }
                    11 -> {
                        rv_list.adapter = getAdapterQ()
                    }
                    12 -> {
                        rv_list.adapter = getAdapterO()
                    }
                }
                collection.addView(layout)
                return layout
            }

            // Removes exactly the view instantiateItem added for that position.
            override fun destroyItem(collection: View, position: Int, view: Any) {
                (collection as androidx.viewpager.widget.ViewPager).removeView(view as View)
            }
        })
    }

    /**
     * Frames, art and splash report success through viewModel. Filter, sticker and overlay hide
     * their icon and panel. Any other mode, including null, does nothing.
     */
    private fun subscribeToModeChanges() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (currentMode != EditMode.FRAMES && currentMode != EditMode.ART && currentMode != EditMode.SPLASH) {
                if (currentMode == EditMode.FILTER) {
                    findViewById<ImageView?>(R.id.customPattern)?.visibility = View.GONE
                    applyFilter()
                } else if (currentMode == EditMode.STICKER) {
                    findViewById<ImageView>(R.id.stickerPremiumIcon)!!.visibility = View.GONE
                    applySticker()
                } else if (currentMode == EditMode.OVERLAY) {
                    findViewById<ImageView?>(R.id.sqStipes)?.visibility = View.GONE
                    applyOverlay()
                }
            } else {
                viewModel?.successData?.value = true
            }

        }
    }

    private fun showSplashDialog() {
        setLoadingVisible(true)
        // The bitmap work runs on Default, and the dialog is shown back on Main.
        lifecycleScope.launch(Dispatchers.Default) {
            val photoEditorView = findViewById<PhotoEditorView?>(R.id.photoEditorView)
            val originalImage = photoEditorView?.currentBitmap
            if (originalImage != null) {
                // The splash dialog receives the current bitmap first and the derived one second.
                val imageList = java.util.ArrayList<Bitmap>()
                imageList.add(originalImage)
                try {
                    val imageToInsert: Bitmap
                    // Grayscale when blackAndWhiteMode is set, otherwise a blur with radius 3f.
                    imageToInsert = if (blackAndWhiteMode) {
                        BitmapScaler.getBlackAndWhiteImageFromBitmap(originalImage)
                    } else {
                        BitmapScaler.getBlurImageFromBitmap(originalImage, 3f)
                    }
                    imageList.add(imageToInsert)
                    if (!imageList.isEmpty() && !imageList[0].isRecycled && !imageList[1].isRecycled) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            SplashDialogCoroutine(
                                this@EditImageActivity,
                                imageList)
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showEditorControls() {
        findViewById<ImageView>(R.id.toolbarImage)!!.visibility = View.VISIBLE
        findViewById<Button>(R.id.toolbarButton)!!.visibility = View.VISIBLE
    }

    private fun hideEditorControls() {
        findViewById<ImageView>(R.id.toolbarImage)!!.visibility = View.GONE
        findViewById<Button>(R.id.toolbarButton)!!.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        this.viewPager = findViewById(R.id.sticker_viewpaper)
        this.photoContainer = findViewById(R.id.wrap_photo_view)
        this.bottomFrame = findViewById(R.id.frames_container)
        this.brushMagicLabel = findViewById(R.id.brush_magic)
        this.brushBlurLabel = findViewById(R.id.brush_blur)
        this.adViewTop = findViewById(R.id.nativeTemplate)
        this.adViewBottom = findViewById(R.id.nativeTemplateMedia)
        val saveRLTablet = findCachedView(ViewIds.saveButton) as Button?
        if (saveRLTablet != null) {
            saveRLTablet.setOnClickListener {
                logEvent("editor_save_tap", null)
                // Save state: 0 starts one save and moves to 1; while it is 1, further taps do
                // nothing. Because count becomes 1 before the second check, one tap never both
                // starts a save and opens sharing.
                if (count == 0) {
                    count = 1
                    logEvent("editor_save_started", null)
                    saveBitmapAsFile()
                }
                // Only a finished save, state 2, opens the share screen with the saved path.
                if (count == 2) {
                    openSaveAndShare(outputName)
                }
            }
        }
        val backRLTablet = findCachedView(ViewIds.backButton) as ImageView?
        if (backRLTablet != null) {
            backRLTablet.setOnTouchListener(this.touchListener)
        }
        val redoRLTablet = findCachedView(ViewIds.redoButton) as ImageView?
        if (redoRLTablet != null) {
            redoRLTablet.setOnTouchListener(this.touchListener)
        }
        val after = findCachedView(ViewIds.afterButton) as ImageView?
        if (after != null) {
            after.setOnTouchListener(this.touchListener)
        }
        val snapRLTablet = findCachedView(ViewIds.snapButton) as ImageView?
        if (snapRLTablet != null) {
            snapRLTablet.setOnClickListener {
                val portraitView_self = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                if (portraitView_self != null && portraitView_self.isSnapEnabled()) {
                    disableSnap()
                } else {
                    enableSnap()
                }
            }
        }
        val invertRLTablet = findCachedView(ViewIds.invertButton) as ImageView?
        if (invertRLTablet != null) {
            invertRLTablet.setOnClickListener {
                invertSelection()
            }
        }
        val eraseRLTablet = findCachedView(ViewIds.eraseButton) as TextView?
        if (eraseRLTablet != null) {
            eraseRLTablet.setOnClickListener {
                selectEraseTab()
            }
        }
        val magicLabel = this.brushMagicLabel
        if (magicLabel != null) {
            magicLabel.setOnClickListener {
                selectMagicTab()
            }
        }
        val blurLabel = this.brushBlurLabel
        if (blurLabel != null) {
            blurLabel.setOnClickListener {
                selectBrushTab()
            }
        }
        val sizeRLTable = findCachedView(ViewIds.brushSize) as SeekBar?
        if (sizeRLTable != null) {
            sizeRLTable.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // setSize runs on every progress step, while finishChange below runs once per
                    // drag, on release.
                    drawingLayer!!.setBrushSize(i.toFloat())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    drawingLayer!!.finishChange()
                }
            })
        }
        val thickRLTablet = findCachedView(ViewIds.brushThickness) as SeekBar?
        if (thickRLTablet != null) {
            thickRLTablet.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Offset by 10, so progress 0 gives a thickness of 10 and progress 40 gives
                    // 50.
                    drawingLayer!!.setThickness(i + 10)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val add_alphaRLTablet = findCachedView(ViewIds.stickerAlpha) as SeekBar?
        if (add_alphaRLTablet != null) {
            add_alphaRLTablet.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Applies to whichever sticker is current. With no current sticker, the change is
                // dropped.
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    val portraitView_self = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    val self__sel_photo_editor = if (portraitView_self != null) portraitView_self.getHandlingSticker() else null
                    self__sel_photo_editor?.setAlpha(i)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val textCloseRLTablet = findCachedView(ViewIds.textCloseButton) as ImageView?
        if (textCloseRLTablet != null) {
            textCloseRLTablet.setOnClickListener {
                val closeButton = findCachedView(ViewIds.textCloseButton) as ImageView?
                if (closeButton != null) {
                    closeButton.setVisibility(View.GONE)
                }
                // The close button is hidden before the text layout slides up.
                slideUp(findCachedView(ViewIds.textLayout) as ConstraintLayout)
            }
        }
        val stickerDoneRLTablet = findCachedView(ViewIds.stickerDoneButton) as ImageView?
        if (stickerDoneRLTablet != null) {
            stickerDoneRLTablet.setOnClickListener {
                // Deselects any handled sticker before the stickers are applied.
                val sticker_canvas = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                if (sticker_canvas != null) {
                    sticker_canvas.setHandlingSticker(null)
                }
                applySticker()
            }
        }
        val rDegree = findCachedView(ViewIds.adjustSeekBar) as DegreeSeekBar?
        if (rDegree != null) {
            // These bounds must stay in step with the divisor 50 and the +50 offset in onScroll,
            // or the mapped value runs past the item's min or max.
            rDegree.setRange(-50, 50)
        }
        val degreeRLTablet = findCachedView(ViewIds.adjustSeekBar) as DegreeSeekBar?
        if (degreeRLTablet != null) {
            degreeRLTablet.setScrollingListener(object : DegreeSeekBar.ScrollingListener {
                override fun onScrollStart() {
                }

                override fun onScroll(scrollValue: Int) {
                    val data = categoryAdapter.getCurrentItem()
                    val max = data.maxValue
                    // maps the -50..50 scroll range onto the item's min..max range
                    val step = (max - (data.minValue + max) / 2) / 50
                    data.currentValue = abs(scrollValue + 50) * step + data.minValue
                    drawingLayer!!.setFilterEffect(categoryAdapter.getFilterConfig())
                }

                override fun onScrollEnd() {
                }
            })
        }
        // Each control icon pairs a drawable, a position code and a label with the action run when
        // it is tapped. The list order passed to setIcons below is the order the canvas receives
        // them.
        val remove = IconSticker(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp), 0, "REMOVE")
        remove.setIconEvent(RemoveAction())
        val scale = IconSticker(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp), 3, "ZOOM")
        scale.setIconEvent(ScaleAction())
        val flip = IconSticker(
            ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp), 1, "FLIP")
        flip.setIconEvent(FlipAction())
        val rotate = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_rotate), 3, "ROTATE")
        rotate.setIconEvent(ScaleAction())
        val edit = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_edit), 1, "EDIT")
        edit.setIconEvent(EditAction())
        val horizontally = IconSticker(ContextCompat.getDrawable(this, R.drawable.icon_center), 2, "ALIGN_HORIZONTALLY")
        horizontally.setIconEvent(AlignAction())
        val sticker_canvas = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        if (sticker_canvas != null) {
            sticker_canvas.setIcons(listOf(remove, scale, flip, edit, rotate, horizontally))
        }
        val sticker_canvas2 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        if (sticker_canvas2 != null) {
            // -16777216 is the ARGB int for opaque black.
            sticker_canvas2.setBackgroundColor(-16777216)
        }
        val self__sel_photo_editor = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor != null) {
            // Stickers cannot be rotated but can still be dragged.
            self__sel_photo_editor.setRotatable(false)
        }
        val self__sel_photo_editor2 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor2 != null) {
            self__sel_photo_editor2.setDraggable(true)
        }
        val self__sel_photo_editor3 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        if (self__sel_photo_editor3 != null) {
            self__sel_photo_editor3.setStickerListener(object : EditorCanvas.StickerListener {
                override fun onStickerAdded(sticker: Sticker) {
                }

                // The alpha bar is shown only while a sticker is selected or started, and hidden
                // again on deselect or flip.
                override fun onStickerDeselected() {
                    val alphaBar = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.GONE)
                    }
                }

                override fun onStickerTouchedDown(sticker: Sticker) {
                }

                override fun onStickerSelected(sticker: Sticker) {
                    // Text stickers are recoloured, put back onto the canvas and redrawn before
                    // the alpha bar is synced.
                    if (sticker is AddTextAction) {
                        sticker.setTextColor(-65536)
                        val editorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                        if (editorView != null) {
                            editorView.restoreSticker(sticker)
                        }
                        val editorView2 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                        if (editorView2 != null) {
                            editorView2.invalidate()
                        }
                    }
                    // The bar is synced to the sticker's own alpha, so moving it afterwards starts
                    // from the sticker's current value.
                    val alphaBar = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.VISIBLE)
                    }
                    val alphaBar3 = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar3 != null) {
                        alphaBar3.setProgress(sticker.getAlpha())
                    }
                }

                override fun onStickerDeleted(sticker: Sticker) {
                }

                override fun onCanvasScrolled(scrollX: Float, scrollY: Float) {
                }

                override fun onStickerFlipped(sticker: Sticker) {
                    val alphaBar = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.GONE)
                    }
                }

                override fun onStickerMoved(sticker: Sticker) {
                }

                override fun onStickerStarted(sticker: Sticker) {
                    val alphaBar = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar != null) {
                        alphaBar.setVisibility(View.VISIBLE)
                    }
                    val alphaBar3 = findCachedView(ViewIds.stickerAlpha) as SeekBar?
                    if (alphaBar3 != null) {
                        alphaBar3.setProgress(sticker.getAlpha())
                    }
                }

                override fun onTextStickerEdit(sticker: Sticker) {
                    // Only text stickers open the editor. Clearing the handling flag and the
                    // canvas's handling sticker first leaves no sticker selected while the dialog
                    // is open.
                    if (sticker is AddTextAction) {
                        sticker.setHandling(false)
                        val portraitView_self = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                        if (portraitView_self != null) {
                            portraitView_self.setHandlingSticker(null)
                        }
                        val newInstance = TextEditorDialog.newInstance(this@EditImageActivity, sticker.getTextStyle())
                        // The edit callback puts the edited text in place of the sticker being edited.
                        listener = TextPropertiesListener(this@EditImageActivity)
                        if (newInstance != null) {
                            newInstance.setListener(listener!!)
                        }
                    }
                }

                override fun onCanvasZoomed(scaleX: Float, scaleY: Float) {
                }

                override fun onCanvasRotated(angleX: Float, angleY: Float) {
                }
            })
        }
        val portraitSeek = findCachedView(ViewIds.portraitIntensity) as SeekBar?
        if (portraitSeek != null) {
            portraitSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Progress is scaled by 100, so 50 gives an intensity of 0.5.
                    val value = i / 100.0f
                    val editorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    if (editorView != null) {
                        editorView.setFilterIntensity(value)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        val sideSeek = findCachedView(ViewIds.sideIntensity) as SeekBar?
        if (sideSeek != null) {
            sideSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                    // Writes the same filter intensity as the portrait bar above, so whichever bar
                    // moved last wins.
                    val value = i / 100.0f
                    val editorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    if (editorView != null) {
                        editorView.setFilterIntensity(value)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
        // The screen width is read once here and kept in screenWidth.
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        defaultDisplay.getSize(point)
        this.screenWidth = point.x
        // Panel close and apply buttons, undo and redo are handled in onClick.
        for (id in intArrayOf(R.id.imgCloseAdjust, R.id.imgCloseBrush, R.id.imgCloseOverlay, R.id.imgCloseSticker,
                R.id.imgCloseText, R.id.imgCloseFilter, R.id.imgSaveAdjust, R.id.imgSaveBrush, R.id.imgSaveFilter,
                R.id.imgSaveOverlay, R.id.imgSaveSticker, R.id.imgSaveText, R.id.redo, R.id.undo)) {
            findViewById<View>(id)?.setOnClickListener(this)
        }
    }

    // Sizes the editor view to the rendered image's aspect ratio inside the photo container.
    private fun scheduleFit() {
        val editorView = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
        editorView!!.postDelayed({
            try {
                val defaultDisplay = windowManager.defaultDisplay
                val point = Point()
                defaultDisplay.getSize(point)
                val width = point.x
                val photoContainer = this@EditImageActivity.photoContainer
                val height = photoContainer!!.height
                val self__sel_photo_editor = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                val viewportWidth = self__sel_photo_editor!!.getGLSurfaceView().getRenderViewport().width
                val self__sel_photo_editor2 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                val viewportHeight = self__sel_photo_editor2!!.getGLSurfaceView().getRenderViewport().height.toFloat()
                val viewportWidthF = viewportWidth.toFloat()
                // Compares the image height at full screen width with the container height.
                // Example: screen 1080 wide, viewport 1000x1500, container 1400 high: 1080 * 1500
                // / 1000 = 1620, which exceeds 1400, so the else branch runs.
                if ((width * viewportHeight / viewportWidthF).toInt() <= height) {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 17 is
                    // Gravity.CENTER. The view fills the width and takes its height from its
                    // content.
                    val layoutParams = FrameLayout.LayoutParams(-1, -2)
                    layoutParams.gravity = 17
                    val self__sel_photo_editor3 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor3!!.setLayoutParams(layoutParams)
                    val self__sel_photo_editor4 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor4!!.setVisibility(View.VISIBLE)
                } else {
                    // The view fills the height and takes its width from the aspect ratio. In the
                    // example above, 1400 * 1000 / 1500 gives 933 px wide, centred. The math is in
                    // floats, so a zero viewport size gives Infinity or NaN here rather than
                    // throwing.
                    val layoutParams2 = FrameLayout.LayoutParams((height * viewportWidthF / viewportHeight).toInt(), -1)
                    layoutParams2.gravity = 17
                    val self__sel_photo_editor5 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor5!!.setLayoutParams(layoutParams2)
                    val self__sel_photo_editor6 = findCachedView(ViewIds.photoEditorView) as PhotoEditorView?
                    self__sel_photo_editor6!!.setVisibility(View.VISIBLE)
                }
            } catch (e: Exception) {
            }
            // Outside the try, so the loading state is always cleared, even when sizing failed.
            setLoadingVisible(false)
        }, 100L)
    }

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
        setLoadingVisible(true)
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
                    OverlayLoadCoroutine(this@EditImageActivity)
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

    // Attaches observers to the view model's live data and reacts to each emitted value.
    private fun observeViewModel() {
        // Every new filtered bitmap is shown first. Then MAGIC, BEAUTY, SELFIE and FACE open their
        // dialog, and any other mode shows the normal controls.
        viewModel?.filteredBitmapData?.observe(this, Observer { bitmap ->
            val photoEditorView = findViewById<PhotoEditorView>(R.id.photoEditorView)
            photoEditorView?.setImageSource(bitmap)
            scheduleFit()
            if (currentMode == EditMode.MAGIC || currentMode == EditMode.BEAUTY || currentMode == EditMode.SELFIE || currentMode == EditMode.FACE) {
                when (currentMode) {
                    EditMode.BEAUTY -> {
                        // The sticker bitmap is stored on the view model before the dialog starts,
                        // so it is already set when the dialog opens.
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        BeautyDialog.show(this)
                    }

                    EditMode.SELFIE -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        SelfieDialog.show(this)
                        Log.d("dddd", "selfie show 1")
                        scheduleFit()
                    }

                    EditMode.FACE -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        FaceDialog.show(this)
                        Log.d("dddd", "face show 1")
                        scheduleFit()
                    }

                    EditMode.MAGIC -> {
                        viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                        MagicDialog.show2(this)
                    }

                    else -> {}
                }
            } else {
                showEditorControls()
            }
        })

        // A null or empty list is ignored, so the filter panel stays closed until thumbnails
        // exist.
        viewModel?.filterThumbnailsData?.observe(this, Observer { bitmapList ->
            if (!bitmapList.isNullOrEmpty()) {
                filterAdapter = FilterAdapter(
                    bitmapList,
                    this,
                    this,
                    listOf(*BitmapScaler.DEFAULT_FILTERS),
                    false
                )
                val recyclerView = findViewById<RecyclerView>(R.id.filterRecyclerView)
                recyclerView?.apply {
                    adapter = filterAdapter
                }
                slideDown(findViewById<RecyclerView>(R.id.toolsRecyclerView))
                slideUp(findViewById<ConstraintLayout>(R.id.filterLayout))
                findViewById<ImageView>(R.id.filterActionIcon)?.visibility = View.VISIBLE
                // Each newly opened filter panel starts with the seek bar at 100.
                findViewById<SeekBar>(R.id.filterSeekBar)?.progress = 100
                updateConstraints(findViewById<ConstraintLayout>(R.id.filterLayout)!!)
                scheduleFit()
            }
        })
        viewModel?.bannerIdData?.observe(this, Observer {
            downloadModel(it)
        })
        viewModel?.stickerBitmapData?.observe(this, Observer {
            findViewById<PhotoEditorView>(R.id.photoEditorView)!!.setImageSource(it)
            // Once the sticker result is shown, the editor leaves its tool mode.
            currentMode = EditMode.NONE
        })
        viewModel?.bitmapData?.observe(this, Observer {
            setStickerMode(false)
            findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.setImageBitmap(it)
        })
        viewModel?.downloadFinishedData?.observe(this, Observer { finished ->
            lifecycleScope.launch(Dispatchers.Main) {
                LoadingFlagCoroutine(this@EditImageActivity, finished)
            }
        })

        // From here on the view model must already be set; if it is null, this line throws a
        // NullPointerException.
        val viewModel1 = viewModel!!

        // While no dialog is showing, a progress value only opens the dialog, unless the download
        // was cancelled. Later values update the title.
        viewModel1.downloadProgressData.observe(this, Observer { progress ->
            val title = titleView
            val downloadDialog = dialog
            if (title == null || downloadDialog == null || !dialog!!.isShowing) {
                if (!viewModel!!.getIsCancelled()) {
                    showDownloadDialog()
                }
            } else {
                title.text = getString(R.string.download_model, progress)
            }
        })
        // The dialog closes as soon as the downloading state turns false.
        viewModel1.downloadingStateData.observe(this, Observer { isDownloading ->
            if (dialog != null && !isDownloading) {
                dialog!!.dismiss()
            }
        })
        viewModel1.filenameData.observe(this, Observer { value ->
            logEvent(value!!, null)
        })
        // When a download finishes in filter mode, the chosen filter is applied again, so it runs
        // with the downloaded data.
        viewModel1.downloadCompleteData.observe(this, Observer {
            if (currentMode == EditMode.FILTER) {
                onFilterSelected(currentFilterName!!)
            }
        })
        viewModel1.messageData.observe(this, Observer { message ->
            setEventState(message!!, 0, null, currentMode!!)
        })
        // Only the "sticker" tag is handled. True hides the GL surface behind the sticker layer.
        // False clears the stickers and restores the surface and the tool panels.
        viewModel1.stickerStatusData.observe(this, Observer { params: Pair<Boolean, String> ->
            val second = params.second
            val first = params.first
            if (second == "sticker") {
                if (first) {
                    findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 0f
                    setStickerMode(true)
                } else {
                    val photoEditorView2 = findViewById<PhotoEditorView>(R.id.photoEditorView)
                    photoEditorView2!!.stickers.clear()
                    findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 1f
                    setStickerMode(false)
                    slideUp(findViewById(R.id.lowerPanel))
                    slideDown(findViewById(R.id.panelLeft))
                    slideDown(findViewById(R.id.panelRight))
                    slideUp(findViewById(R.id.toolsRecyclerView))
                    hideAllPanels()
                }
            }
        })
        viewModel1.downloadResultData.observe(this, Observer { params: Pair<String, String> ->
            Log.d("download", "saveFileSize:" + params.first)
            // The file name is the preference key. apply() writes in the background, so the value
            // may not be on disk yet when this returns.
            preferences2!!.edit().putString(params.first, params.second).apply()
        })
        viewModel1.unlockRequest.observe(this, Observer { (name, index, config, mode) ->
            setEventState(name, index, config, mode)
        })
        viewModel1.editResult.observe(this, Observer { (bitmap, flag) ->
            setEditorBitmap(bitmap, flag)
        })
        viewModel1.analyticsEvent.observe(this, Observer { (name, flag) ->
            logBackend(name, flag)
        })
        viewModel?.loadingStateData?.observe(this, Observer {
            // Any failure while opening the frames toolbar is logged instead of being thrown.
            try {
                viewModel?.apply { stickerBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap?.copyBitmap() }
                FramesToolbarFragment.create(this)
                scheduleFit()
            } catch (error: Exception) {
                Log.d("error", error.localizedMessage)
            }
        })

        viewModel?.sessionReadyData?.observe(this, Observer {
            // The native banner is shown only for banner variant "1".
            if (viewModel?.getBannerVariant(this) == "1") {
                adViewBottom?.apply {
                    AdManager.getInstance()?.showNativeBanner(this@EditImageActivity, true, this)
                }
                Log.d("LogApp", "show native banner")
            }
        })
    }

    /**
     * All six tool panels slide down whether or not they are open.
     */
    private fun hideAllPanels() {
        slideDown(findViewById<ConstraintLayout>(R.id.brushLayout))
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
    private fun setEditorBitmap(bitmap: Bitmap?, isWatermarked: Boolean) {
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
        findViewById<ImageView>(R.id.imgBrushEraser)!!.visibility = View.GONE
        slideDown(findViewById<ConstraintLayout>(R.id.brushLayout))
        slideUp(findViewById<RecyclerView>(R.id.toolsRecyclerView))
        showToolsList(findViewById<RecyclerView>(R.id.toolsRecyclerView)!!)
        val currentBitmap = findViewById<PhotoEditorView>(R.id.photoEditorView)!!.currentBitmap
        val drawBitmap = drawingLayer!!.getBrushDrawingView().drawBitmap
        // The result takes the size and config of the drawing layer, so strokes keep their pixel
        // positions. A 1080x1350 photo drawn on a 720x900 layer is scaled to 720x900 first.
        val bitmap = Bitmap.createBitmap(drawBitmap.width, drawBitmap.height, drawBitmap.config!!)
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
        setToolbarVisible(false)
        scheduleFit()
    }

    // Hides the filtered preview while the compare button is held down.
    private fun onCompareTouch(view: View, event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 0.0f
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                findViewById<PhotoEditorView>(R.id.photoEditorView)!!.glSurfaceView.alpha = 1.0f
                false
            }

            else -> true
        }
    }

    private fun openSaveAndShare(path: String?) {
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
        menuAdapter = textEditorDialogFragment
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
                canvas!!.addSticker(AddTextAction(this@EditImageActivity, addTextProperties))
            }
        }
        listener = textListener
        textEditorDialogFragment?.setListener(textListener)
    }

    /**
     * With a promo active, the offer dialog replaces the paywall. Claim subscribes and cancel
     * opens the model URL. Otherwise the paywall result comes back through activityResultLauncher.
     */
    private fun showUnlockOptions(from: String?) {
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
        val iconList = findViewById<RecyclerView>(R.id.filterRecyclerView)
        (iconList?.adapter as FilterAdapter?)?.setShowAds(available)

        // Both save icons are set to ic_yes whatever the value of available. Only the filter
        // adapter reads the flag.
        setButtonImage(
            findViewById<ImageView>(R.id.imgSaveFilter)!!,
            R.drawable.ic_yes,
        )
        setButtonImage(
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
        val actionsLayout = findViewById<ImageView>(R.id.filterActionIcon)
        actionsLayout!!.visibility = View.GONE
        showToolsList(findViewById<RecyclerView>(R.id.toolsRecyclerView)!!)
        slideDown(findViewById<ConstraintLayout>(R.id.filterLayout))
        slideUp(findViewById<RecyclerView>(R.id.toolsRecyclerView))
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
        getAdapterU()?.setEnabled(enabled)
        getAdapterV()?.setEnabled(enabled)
        getAdapterP()?.setEnabled(enabled)
        getAdapterO()?.setEnabled(enabled)
        getAdapterQ()?.setEnabled(enabled)
        getAdapterS2()?.setEnabled(enabled)
        getAdapterW()?.setEnabled(enabled)
        getAdapterX()?.setEnabled(enabled)
        getStickerAdapterSix()?.setEnabled(enabled)
    }

    private fun applyOverlay() {
        logEvent("overlay_apply", null)
        appliedEdits.add("overlay_apply")
        viewModel!!.saveFilterAsBitmap(findViewById<PhotoEditorView>(R.id.photoEditorView)!!)
        slideDown(findViewById<ConstraintLayout>(R.id.overlayLayout))
        slideUp(findViewById<RecyclerView>(R.id.toolsRecyclerView))
        val actionsLayout = findViewById<ImageView>(R.id.overlayActionIcon)
        actionsLayout!!.visibility = View.GONE
        showEditorControls()
        currentMode = EditMode.NONE
        showToolsList(findViewById<RecyclerView>(R.id.toolsRecyclerView)!!)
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
            findViewById<ImageView>(R.id.customPattern)?.visibility = View.GONE
            applyFilter()
        } else if (currentMode == EditMode.STICKER) {
            findViewById<ImageView>(R.id.stickerPremiumIcon)!!.visibility = View.GONE
            applySticker()
        } else if (currentMode == EditMode.FRAMES) {
            viewModel?.successData?.value = true
        } else if (currentMode == EditMode.OVERLAY) {
            findViewById<ImageView>(R.id.sqStipes)?.visibility = View.GONE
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
        findViewById<SeekBar>(R.id.stickerAlpha)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.stickerActionIcon)!!.visibility = View.GONE
        // The sticker state is saved only when at least one sticker exists. Clearing
        // handlingSticker first leaves no sticker selected when it is saved.
        if (!findViewById<PhotoEditorView>(R.id.photoEditorView)!!.stickers.isEmpty())
            viewModel!!.applyStickers(drawingLayer!!)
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
                // The watermarked copy becomes the source that ImageUtil writes.
                viewModel?.sourceBitmap =
                    addWatermark(findViewById<PhotoEditorView>(R.id.photoEditorView)?.currentBitmap)
            }
            val imgs = ImageUtil.saveBitmapToFile(viewModel?.sourceBitmap, this@EditImageActivity)
            // If saveBitmap returns null, imgs!! throws inside this try, so the scan is skipped
            // and a null path is stored below.
            try {
                MediaScannerConnection.scanFile(
                    this@EditImageActivity, arrayOf(imgs!!.absolutePath), null
                ) { _, _ -> }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            outputName = imgs?.absolutePath

            if (viewModel?.isReady() == true && outputName != null) {
                lastPath = "save"
                sendCurrentPhoto()
            }

            lifecycleScope.launch(Dispatchers.Main) {
                SaveBitmapCoroutine(this@EditImageActivity)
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

    override fun onFilterApplied(bitmap: Bitmap) {
        // The same event name goes into appliedEdits and the analytics log, so the edit history sent
        // with the photo matches what was logged.
        val event = if (blackAndWhiteMode) "splash_apply" else "blur_apply"
        appliedEdits.add(event)
        logEvent(event, null)
        findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.setImageSource(bitmap)
        // Resetting to NONE makes a later onRewardedCancelled fall through to its else branch and
        // do nothing.
        currentMode = EditMode.NONE
        scheduleFit()
    }

    private fun startBackgroundLoad(imagePath: String?) {
        setLoadingVisible(true)
        // The bitmap is decoded and rotated on the IO dispatcher.
        // lifecycleScope cancels the job when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            BackgroundBitmapCoroutine(imagePath!!, this@EditImageActivity)
        }
    }

    private fun sendCurrentPhoto(){
        // The source bitmap is re-read from the view first, so the photo sent includes the latest
        // edits. If it is null, nothing is sent.
        viewModel!!.sourceBitmap = findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.currentBitmap
        viewModel!!.sourceBitmap?.let { viewModel!!.sendPhoto(this,it, lastPath, appliedEdits, errorLogs) }
    }


    /**
     * The photo frame is pinned to the root's top, left and right and its bottom to the top of the
     * bottom sheet, all with zero margin, so the photo ends where the sheet begins.
     */
    private fun updateConstraints(bottomSheetLayout: View) {
        val params = ConstraintSet()
        params.clone(findViewById<ConstraintLayout>(ViewIds.rootLayout))
        if(! isTablet(this)){
            params.connect(photoContainer!!.id, ConstraintSet.TOP, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.TOP, 0)
        }else {
            params.connect(photoContainer!!.id, ConstraintSet.TOP, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.TOP, 0)
        }
        params.connect(photoContainer!!.id, ConstraintSet.LEFT, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.LEFT, 0)
        params.connect(photoContainer!!.id, ConstraintSet.BOTTOM, bottomSheetLayout.id, ConstraintSet.TOP, 0)
        params.connect(photoContainer!!.id, ConstraintSet.RIGHT, findViewById<ConstraintLayout>(ViewIds.rootLayout)!!.id, ConstraintSet.RIGHT, 0)
        params.applyTo(findViewById(ViewIds.rootLayout))
    }

    private fun showBannerAd() {
        // Only the exact value "0" shows the plain banner. Any other value, including null when
        // model is null, shows the media banner.
        if (viewModel?.getBannerVariant(this) == "0")
            findViewById<View>(R.id.adsBanner)!!.visibility = View.VISIBLE
        else findViewById<View>(R.id.adsBannerMedia)!!.visibility = View.VISIBLE
    }

    /**
     * Returns true when the shown bitmap was recycled and a reload from the SELECTED_PHOTOS extra
     * was started; callers should not use the bitmap then. Throws if the intent has no extras.
     */
    private fun reloadIfRecycled(): Boolean {
        val isRecycled = findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.currentBitmap.isRecycled
        if (isRecycled) {
            showLoading(this, true)
            viewModel!!.loadImage(contentResolver,intent.extras!!.getString("SELECTED_PHOTOS"),hasEnoughMemory())
        }
        return isRecycled
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun selectBrushTab() {
        findViewById<SeekBar>(ViewIds.brushSize)?.visibility = View.VISIBLE

        // A fresh adapter on each switch resets the swatch selection to the first color.
        findViewById<RecyclerView>(ViewIds.rvToolbar)?.adapter= ColorSwatchAdapter(this,this)
        findViewById<RecyclerView>(ViewIds.rvToolbar)?.visibility = View.VISIBLE

        val adapter = findViewById<RecyclerView>(ViewIds.rvToolbar)?.adapter as ColorSwatchAdapter?
        adapter?.setSelected(0)

        findViewById<RecyclerView>(ViewIds.rvToolbar)?.scrollToPosition(0)
        adapter?.notifyDataSetChanged()
        findViewById<SeekBar>(ViewIds.eraseSize)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.rvMagicBrush)!!.visibility = View.GONE

        findViewById<ImageView>(ViewIds.imgErase)!!.setImageResource(R.drawable.erase)
        brushMagicLabel!!.setBackgroundResource(0)
        brushMagicLabel!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<TextView>(ViewIds.tvBrushColor)!!.setBackgroundResource(0)
        findViewById<TextView>(ViewIds.tvBrushColor)!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushBlurLabel!!.background = resources.getDrawable(R.drawable.border_bottom)
        brushBlurLabel!!.setTextColor(resources.getColor(R.color.lc_red))

        drawingLayer!!.setBrushMode(DrawingLayer.BRUSH_BLUR)
        drawingLayer!!.setBrushDrawingMode(true)
        // Brush size returns to 20 on every switch to this tab.
        findViewById<SeekBar>(ViewIds.brushSize)!!.progress = 20

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun selectMagicTab() {
        findViewById<SeekBar>(ViewIds.brushSize)!!.visibility = View.VISIBLE

        findViewById<RecyclerView>(ViewIds.rvToolbar)?.adapter= ColorSwatchAdapter(this,this)
        findViewById<RecyclerView>(ViewIds.rvToolbar)?.visibility = View.VISIBLE

        findViewById<RecyclerView>(ViewIds.rvToolbar)?.scrollToPosition(0)
        val adapter = findViewById<RecyclerView>(ViewIds.rvToolbar)?.adapter as ColorSwatchAdapter?
        adapter?.setSelected(0)

        adapter?.notifyDataSetChanged()

        findViewById<SeekBar>(ViewIds.eraseSize)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.rvMagicBrush)!!.visibility = View.GONE

        findViewById<ImageView>(ViewIds.imgErase)!!.setImageResource(R.drawable.erase)
        brushMagicLabel!!.setBackgroundResource(0)
        brushMagicLabel!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<TextView>(ViewIds.tvBrushColor)!!.background = resources.getDrawable(R.drawable.border_bottom)
        findViewById<TextView>(ViewIds.tvBrushColor)!!.setTextColor(resources.getColor(R.color.lc_red))

        brushBlurLabel!!.setBackgroundResource(0)
        brushBlurLabel!!.setTextColor(resources.getColor(R.color.text_color_edit))

        drawingLayer!!.setBrushMode(DrawingLayer.BRUSH_PAINT)
        drawingLayer!!.setBrushDrawingMode(true)
        findViewById<SeekBar>(ViewIds.brushSize)!!.progress = 20
    }

    private fun hasEnoughMemory(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val outInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(outInfo)
        // total RAM in MiB
        val mmem = outInfo.totalMem /1048576
        Log.d("dddd","init total mem="+ mmem)
        // The cutoff compares total device RAM, not free RAM, in MiB. A 6 GiB device reports
        // 6442450944 bytes, or 6144 MiB, and returns true. A 4 GiB device gives 4096 and returns
        // false. Exactly 4500 also returns false.
        if(mmem >4500) {
            FirebaseCrashlytics.getInstance().log("init RAM more 4500")
            return true
        }
        FirebaseCrashlytics.getInstance().log("RAM less 4500")
        return false
    }

    private fun observePurchases() {
        (application as PhotoApp)
            .getBillingClientLifecycle().purchases.observe(this@EditImageActivity) {
            // A null or empty purchase list counts as not ready.
            isLocked = !it.isNullOrEmpty()
            // The stored flag is rewritten on every emission, so a later empty list clears it.
            preferences2?.edit()?.putBoolean("fp_lifetime", isPurchased())?.apply()
            viewModel?.isPremium = isPurchased()
            if (isPurchased()) {
                initServices()
                setSaveIconsEnabled(false)
                viewModel?.bannerLoadedData?.postValue(true)
                imageEditor?.dismiss()
                filterAdapter?.setPremium(isPurchased())
                setPanelsEnabled(isPurchased())
                // Both banners are hidden, whichever variant showBannerAd made visible.
                findViewById<View>(R.id.adsBanner)!!.visibility = View.GONE
                findViewById<View>(R.id.adsBannerMedia)!!.visibility = View.GONE
            } else if(AdManager.getInstance() != null){
                if(getSelectedIndex(this) == 0) {
                    setSaveIconsEnabled(true)
                    showNativeBanner()
                    showBannerAd()
                }
            }
        }
    }

    /**
     * Erase hides the drawing layer instead of switching its mode.
     */
    private fun selectEraseTab() {
        findViewById<SeekBar>(ViewIds.brushSize)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.rvToolbar)!!.visibility = View.GONE
        findViewById<SeekBar>(ViewIds.eraseSize)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(ViewIds.rvMagicBrush)!!.visibility = View.GONE

        findViewById<TextView>(ViewIds.tvBrushColor)!!.setBackgroundResource(0)
        findViewById<TextView>(ViewIds.tvBrushColor)!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushMagicLabel!!.setBackgroundResource(0)
        brushMagicLabel!!.setTextColor(resources.getColor(R.color.text_color_edit))

        brushBlurLabel!!.setBackgroundResource(0)
        brushBlurLabel!!.setTextColor(resources.getColor(R.color.text_color_edit))

        findViewById<ImageView>(ViewIds.imgErase)!!.setImageResource(R.drawable.erase_selected)

        drawingLayer!!.brushEraser()
        findViewById<SeekBar>(ViewIds.eraseSize)!!.progress = 20
    }

    private fun downloadModel(filterName: String?){
        currentFilterName = filterName
        // currentFilterName is stored before this check so the Ok button retries with the same
        // name. Each retry runs the check again and may open a new dialog. The dialog cannot be
        // cancelled, so the user must pick Ok or Cancel.
        if (! viewModel!!.isNetworkAvailable(
                this
            )){
            logEvent("download_model_no_internet", null)
            val builder: AlertDialog.Builder  = AlertDialog.Builder(this)
            builder.setPositiveButton("Ok"
            ) { dialog, id -> downloadModel(currentFilterName) }
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, id ->
                dialog.dismiss()
            }
            builder.setMessage(resources.getString(R.string.try_again)).setTitle(resources.getString(R.string.error_downloading))
            builder.setCancelable(false)
            val dialog = builder.create()

            dialog.show()
        }else {
            showDownloadDialog()
            // filterName is placed directly in the path; a null name becomes the text null.
            viewModel!!.downloadFromUrl(this,"https://models.example/nn/${filterName}")
            logEvent("downloading_model", null)
        }
    }


    private fun showExitDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)

        // Only Yes or No closes the exit dialog.
        alertDialogBuilder.setCancelable(false)
            .setMessage(getString(R.string.exit_editor_title))
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.yes) { dialog, which -> onExitConfirmed(this, dialog, which) }

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        // The dialog buttons exist only after the dialog is shown, so tinting happens in the show
        // listener.
        alertDialog.setOnShowListener { dialog -> tintDialogButtons(alertDialog, this, dialog) }
        alertDialog.show()
    }

    private fun onRewardedCancelled() {
        logEvent("rewarded_cancel_$eventName", null)
        // Frames, magic, beauty, selfie and face report the cancel through rewardCancelledData.
        // Filter and sticker hide their lock icon and go back. Any other mode, including NONE and
        // null, does nothing.
        when(currentMode){
            EditMode.FRAMES -> viewModel?.rewardCancelledData?.postValue(true)
            EditMode.MAGIC -> viewModel?.rewardCancelledData?.postValue(true)
            EditMode.BEAUTY -> viewModel?.rewardCancelledData?.postValue(true)
            EditMode.SELFIE -> viewModel?.rewardCancelledData?.postValue(true)
            EditMode.FILTER -> {
                findViewById<ImageView>(ViewIds.customPattern)!!.visibility = View.GONE
                onBackPressed()
            }
            EditMode.FACE -> viewModel?.rewardCancelledData?.postValue(true)
            EditMode.STICKER -> {
                findViewById<ImageView>(ViewIds.stickerPremiumIcon)!!.visibility = View.GONE
                onBackPressed()
            }
            else -> return
        }
    }

    fun setLoadingVisible(visible: Boolean){
        if(visible) findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE else findViewById<ProgressBar>(
            ViewIds.progressBar)?.visibility = View.GONE
    }

    override fun onStopViewChangeListener(viewType: ViewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onStickerSelected(bitmap: Bitmap) {
            // Accepting a bitmap adds it as a sticker, hides the lock, slides the sticker panel
            // down and shows the added marker.
            hasEdited = false
            findViewById<ImageView>(ViewIds.stickerPremiumIcon)!!.visibility = View.GONE
            findViewById<PhotoEditorView>(ViewIds.photoEditorView)!!.addSticker(
                DrawableSticker(
                    BitmapDrawable(
                        resources,
                        bitmap
                    )
                )
            )
            slideDown(findViewById<ConstraintLayout>(ViewIds.stickerLayout))
            findViewById<ImageView>(ViewIds.stickerActionIcon)!!.visibility = View.VISIBLE
    }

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

    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {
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

    override fun onCropped(bitmap: Bitmap) {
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

    override fun onStartViewChangeListener(viewType: ViewType) {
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

    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {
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
            (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)!!.addSticker(DrawableSticker(BitmapDrawable(resources, bitmap)))
            slideDown(findCachedView(ViewIds.stickerLayout) as ConstraintLayout?)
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
                resetFilterTabs()
                drawingLayer!!.setBrushDrawingMode(true)
                slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                slideUp(findCachedView(ViewIds.brushLayout) as ConstraintLayout?)
                hideEditorControls()
                setToolbarVisible(true)
                updateConstraints(findCachedView(ViewIds.brushLayout) as ConstraintLayout)
                drawingLayer!!.setBrushDrawingMode(true)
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
                findViewById<View>(R.id.adsBanner)!!.visibility = View.GONE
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
                updateConstraints(findCachedView(ViewIds.adjustLayout) as ConstraintLayout)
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
                    updateConstraints(findCachedView(ViewIds.filterLayout) as ConstraintLayout)
                    scheduleFit()
                }
            }

            EditMode.STICKER -> {
                setupStickerPager(viewPager)
                val recyclerTabLayout = findViewById<RecyclerTabLayout>(R.id.recycler_tab_layout)
                recyclerTabLayout.setUpWithAdapter(StickerTabAdapter(viewPager!!, this@EditImageActivity))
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
                // Same pattern as FILTER: with no overlayAdapter only loadOverlayBitmap runs.
                // Otherwise the horizontal list and panel are shown with the overlay strength at
                // 100, and the loading indicator is hidden first.
                if (overlayAdapter == null) {
                    loadOverlayBitmap()
                } else {
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.layoutManager =
                        LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.setHasFixedSize(true)
                    (findCachedView(ViewIds.overlayRecyclerView) as RecyclerView?)?.adapter = overlayAdapter
                    slideDown(findCachedView(ViewIds.toolsRecyclerView) as RecyclerView?)
                    slideUp(findCachedView(ViewIds.overlayLayout) as ConstraintLayout?)
                    (findCachedView(ViewIds.overlayActionIcon) as ImageView?)!!.visibility = View.VISIBLE
                    (findCachedView(ViewIds.overlaySeekBar) as SeekBar?)!!.progress = 100
                    setLoadingVisible(false)
                    updateConstraints(findCachedView(ViewIds.overlayLayout) as ConstraintLayout)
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

            // The dialog opens only while reloadIfRecycled() is false. Before it opens,
            // viewModel.stickerBitmap is set to copyBitmap of the current image. Any exception
            // here is logged and swallowed, so the tool just does not open.
            EditMode.BEAUTY -> {
                logEvent("body_selected", null)
                try {
                    if (!reloadIfRecycled()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.copyBitmap()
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
                    if (!reloadIfRecycled()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.copyBitmap()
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
                    if (!reloadIfRecycled()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.copyBitmap()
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
                    if (!reloadIfRecycled()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.copyBitmap()
                        MagicDialog.show2(this@EditImageActivity)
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
                    if (!reloadIfRecycled()) {
                        viewModel?.stickerBitmap = (findCachedView(ViewIds.photoEditorView) as PhotoEditorView?)?.currentBitmap?.copyBitmap()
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
    override fun onPermissionResult(granted: Boolean, permission: String) {
        if (granted) {
            saveBitmapAsFile()

        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the image picker request is handled. A missing "path" extra
        // is ignored.
        if (requestCode == REQ_CODE_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            val selectedPhotoPath = data?.getStringExtra("path")
            if (selectedPhotoPath != null) {
                startBackgroundLoad(selectedPhotoPath)
            }
        }
    }

    override fun onBackPressed() {
        Log.d("dddd", "back pressed")
        // No tool open: ask before leaving if the photo was changed
        if (currentMode == null || currentMode == EditMode.NONE) {
            if (photoEditorView!!.hasChanges()) {
                showExitDialog()
            } else {
                exitEditor()
            }
            return
        }
        try {
            when (currentMode) {
                EditMode.BRUSH -> {
                    slideDown(lyBrushEditor)
                    slideUp(rvConstraintTools)
                    hideKeyboard()
                    imgBrushEraser!!.visibility = View.GONE
                    imgSaveOverlay!!.visibility = View.GONE
                    imgTickBrush!!.visibility = View.GONE
                    drawingLayer!!.setBrushDrawingMode(false)
                    showToolsList(rvConstraintTools)
                    drawingLayer!!.clearHelperBox()
                    hideKeyboard()
                    currentMode = EditMode.NONE
                    showEditorControls()
                }

                // Leaving text mode drops stickers that were not committed with imgSaveText, then
                // locks the editor view again.
                EditMode.TEXT -> {
                    if (!photoEditorView!!.stickers.isEmpty()) {
                        photoEditorView!!.stickers.clear()
                        photoEditorView!!.setHandlingSticker(null)
                    }
                    if (!viewModel!!.isPremium) {
                        showNativeBanner()
                    }
                    slideDown(lyTextEditor)
                    imgTickText!!.visibility = View.GONE
                    photoEditorView!!.setHandlingSticker(null)
                    slideUp(rvConstraintTools)
                    photoEditorView!!.setLocked(true)
                    hideKeyboard()
                    currentMode = EditMode.NONE
                    showEditorControls()
                }

                EditMode.ADJUST -> {
                    drawingLayer!!.setFilterEffect("")
                    imgTickAdjust!!.visibility = View.GONE
                    slideDown(lyAdjustEditor)
                    slideUp(rvConstraintTools)
                    hideKeyboard()
                    currentMode = EditMode.NONE
                    showToolsList(rvConstraintTools)
                    showEditorControls()
                }

                EditMode.MAGIC -> {
                    slideDown(lyMagicEditor)
                    slideUp(rvConstraintTools)
                    showToolsList(rvConstraintTools)
                    hideKeyboard()
                    drawingLayer!!.setFilterEffect("")
                    imgTickAgeFilter!!.visibility = View.GONE
                    currentMode = EditMode.NONE
                    showEditorControls()
                }

                // Back is two-step while stickers exist. The first press, with the tick hidden,
                // shows the options and the tick. A second press, with the tick visible, clears
                // every sticker and closes the sticker editor. With no stickers, one press closes
                // it.
                EditMode.STICKER -> {
                    if (photoEditorView!!.stickers.size > 0) {
                        if (imgTickSticker!!.visibility == View.VISIBLE) {
                            photoEditorView!!.stickers.clear()
                            imgTickSticker!!.visibility = View.GONE
                            photoEditorView!!.setHandlingSticker(null)
                            slideUp(lyStickerOptions)
                            slideDown(lyStickerEditor)
                            slideUp(rvConstraintTools)
                            currentMode = EditMode.NONE
                        } else {
                            slideDown(lyStickerOptions)
                            imgTickSticker!!.visibility = View.VISIBLE
                        }
                    } else {
                        slideUp(lyStickerOptions)
                        slideDown(lyStickerEditor)
                        imgTickSticker!!.visibility = View.GONE
                        photoEditorView!!.setHandlingSticker(null)
                        slideUp(rvConstraintTools)
                        photoEditorView!!.setLocked(true)
                        currentMode = EditMode.NONE
                    }
                    hideKeyboard()
                    showEditorControls()
                }

                EditMode.FILTER -> {
                    drawingLayer!!.setFilterEffect("")
                    imgTickFilter!!.visibility = View.GONE
                    slideUp(rvConstraintTools)
                    showToolsList(rvConstraintTools)
                    slideDown(lyFilterEditor)
                    hideKeyboard()
                    currentMode = EditMode.NONE
                    showEditorControls()
                }

                EditMode.OVERLAY -> {
                    drawingLayer!!.setFilterEffect("")
                    findViewById<ImageView>(R.id.overlayActionIcon)?.visibility = View.GONE
                    slideUp(rvConstraintTools)
                    showToolsList(rvConstraintTools)
                    slideDown(findViewById<ConstraintLayout>(R.id.overlayLayout))
                    hideKeyboard()
                    currentMode = EditMode.NONE
                    showEditorControls()
                }

                // This tool does not close a panel. The toast is shown and the mode is set to
                // null, so the next back press takes the no-tool path, which either asks to
                // discard or exits.
                EditMode.CROP -> {
                    Toast.makeText(this, getString(R.string.press_one_more_time), Toast.LENGTH_SHORT).show()
                    currentMode = null
                }

                // While the dialog is showing and a banner exists, back only makes the banner
                // visible again and keeps the mode. Otherwise the mode drops to NONE.
                EditMode.ART, EditMode.SELFIE, EditMode.FACE, EditMode.BEAUTY -> {
                    if (bannerView != null && dialog != null && dialog!!.isShowing) {
                        bannerView!!.visibility = View.VISIBLE
                    } else {
                        currentMode = EditMode.NONE
                    }
                }

                EditMode.FRAMES -> currentMode = EditMode.NONE
                else -> super.onBackPressed()
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Close buttons route through onBackPressed, so closing a panel tears it down the same
            // way as the back key.
            R.id.imgCloseAdjust, R.id.imgCloseBrush, R.id.imgCloseOverlay,
            R.id.imgCloseSticker, R.id.imgCloseText -> {
                hideKeyboard()
                onBackPressed()
            }

            R.id.imgCloseFilter -> {
                hideKeyboard()
                onBackPressed()
            }

            // The adjustment is applied before the panel is torn down, then the same teardown as
            // back runs, followed by an interstitial check.
            R.id.imgSaveAdjust -> {
                logEvent("adjust_apply", null)
                appliedEdits.add("adjust_apply")
                viewModel!!.saveFilterAsBitmap(photoEditorView!!)
                imgTickAdjust!!.visibility = View.GONE
                slideDown(lyAdjustEditor)
                slideUp(rvConstraintTools)
                hideKeyboard()
                currentMode = EditMode.NONE
                showToolsList(rvConstraintTools)
                showEditorControls()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveBrush -> {
                logEvent("brush_apply", null)
                appliedEdits.add("brush_apply")
                isEdited = true
                // onClick runs on the UI thread, and runOnUiThread executes the runnable
                // immediately there rather than deferring it.
                runOnUiThread(Runnable { applyBrushDrawing() })
                hideKeyboard()
                currentMode = EditMode.NONE
                showInterstitialIfNeeded()
            }

            // When hasEdited is set, saving asks for an unlock with eventName instead of applying.
            // The filter is applied, and an interstitial considered, only when it is false.
            R.id.imgSaveFilter -> if (hasEdited) {
                showUnlockOptions(eventName)
            } else {
                applyFilter()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveOverlay -> if (hasEdited) {
                showUnlockOptions(eventName)
            } else {
                applyOverlay()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveSticker -> if (hasEdited) {
                showUnlockOptions(eventName)
            } else {
                applySticker()
                showInterstitialIfNeeded()
            }

            R.id.imgSaveText -> {
                logEvent("text_apply", null)
                appliedEdits.add("text_apply")
                photoEditorView!!.setHandlingSticker(null)
                photoEditorView!!.setLocked(true)
                imgTickText!!.visibility = View.GONE
                // Stickers are only handed to the view model when at least one exists.
                if (photoEditorView!!.stickers.isNotEmpty()) {
                    viewModel?.applyStickers(drawingLayer!!)
                }
                currentMode = EditMode.NONE
                if (!viewModel!!.isPremium) {
                    showNativeBanner()
                }
                showEditorControls()
                showInterstitialIfNeeded()
            }

            R.id.redo -> drawingLayer!!.redo()
            R.id.undo -> drawingLayer!!.undo()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editCount = 0
        // ViewModelProvider returns the same ImageEditViewModel across configuration changes, so the
        // loaded image state outlives a rotation.
        viewModel = ViewModelProvider(this)[ImageEditViewModel::class.java]
        // The content view must be set before setupViews, because the view lookups
        // resolve against it.
        setContentView(R.layout.activity_edit_image)
        setupViews()
        initFirebaseConfig()
        CGENativeLibrary.setLoadImageCallback(loadImageCallback, null)
        preferences2 = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        // Each preference falls back to a default when absent. For example, the interstitial
        // interval is 4 unless "nn_inter_show" is stored.
        isLocked = preferences2?.getBoolean("fp_lifetime", false) ?: false
        val sendData = preferences2?.getBoolean("SEND_PHOTO", false) ?: false
        // The interval is read once here, so a changed preference takes effect on the next
        // onCreate.
        interstitialInterval = preferences2?.getInt("nn_inter_show", 4) ?: 4
        adsEnabled = preferences2?.getBoolean("user_save_photo", false) ?: false
        viewModel?.apply {
            advancedNative = preferences2?.getString("advanced_native", "0") ?: "0"
            setSaveRewarded(preferences2?.getBoolean("save_rewarded", false) ?: false)
            setSendPhoto(sendData)
        }

        mainToolbar = preferences2?.getString("main_toolbar", "")
        resetFilterTabs()
        rvConstraintTools?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = EditingToolsAdapter(this@EditImageActivity, this@EditImageActivity, mainToolbar)
            setHasFixedSize(true)
        }

        rcvStickers?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvAdjustOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvAngleOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        rcvMagicOptions?.apply {
            layoutManager = LinearLayoutManager(this@EditImageActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }

        drawingLayer = DrawingLayer.Builder(
            this,
            photoEditorView
        ).setPinchTextScalable(true).build()
        drawingLayer?.setOnPhotoEditorListener(this)
        setToolbarVisible(false)
        val context = this
        // post delays onLayoutReady until the root layout has been attached and measured, so view
        // sizes are available.
        findViewById<View>(R.id.rootLayout)!!.post(Runnable { scheduleFit() })

        // init keyboard listener
        KeyboardUtils.setKeyboardOffset(this, 0)
        // A height of zero or less means the keyboard is closed, and the offset is reset with the
        // negated value. When it is open and a fragment is present, the offset is the keyboard
        // height plus the navigation bar, e.g. 800 + 48 = 848 px.
        getStickerAdapter().addListener(object : KeyboardHeightListener {
            override fun onHeightChanged(height: Int) {
                if (height <= 0) {
                    KeyboardUtils.resetKeyboardOffset(context, -height)
                } else {
                    if (menuAdapter != null) {
                        KeyboardUtils.setKeyboardOffset(
                            context,
                            height + KeyboardUtils.getNavigationBarHeight(context)
                        )
                    }
                }
            }
        })
        observeViewModel()
        observePurchases()
        val filePath = intent.extras?.getString("SELECTED_PHOTOS")
        // The path comes from the launching intent and may be null when the "SELECTED_PHOTOS"
        // extra is missing. It is stored and passed on as is.
        SharedPrefs.putString("path_editor_photo", filePath)
        Log.d("dddd", "path photo: $filePath")

        viewModel?.loadImage(contentResolver, filePath, hasEnoughMemory())
        logEvent("editor_started", null)
    }

    override fun onDestroy() {
        // The registration from onCreate is undone before the activity is destroyed.
        CGENativeLibrary.setLoadImageCallback(null, null)
        (this.application as PhotoApp).getBillingClientLifecycle().purchases.removeObservers(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The keyboard height provider is paused and resumed in step with the activity.
        getStickerAdapter().close()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        getStickerAdapter().show()
        // A rewarded ad load is requested on every resume, not only on first start.
        val adUnitId = getString(R.string.admob_rewarded)
        loadRewardedAd(adUnitId)
    }

    override fun onStart() {
        super.onStart()
        Log.d("dddd", "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("dddd", "onStop")
        viewModel!!.downloadingStateData.value = false
    }

    override fun onColorSelected(color: String) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" (e.g. "#FF0000") and throws
        // IllegalArgumentException on anything it cannot parse.
        drawingLayer!!.setBrushColor(Color.parseColor(color))
    }


    override fun onRewardedAdStart() {
        super.onRewardedAdStart()
        Log.d("LogApp", "showRewardedVideo")
        // The !! throws if AdManager.getInstance() returns null, so the manager must exist before
        // this runs.
        val ad = AdManager.getInstance()!!.rewardedAd

        if (ad == null) {
            // No rewarded ad is ready: show the app wall instead.
            lifecycleScope.launchWhenStarted {
                val dialog = OurAppDialog.show(supportFragmentManager)
                logEvent("app_wall_show")
                dialog.dismissCallback = ClosedAppDialogAction(this@EditImageActivity)
            }
            // This return keeps the listener setup and ad.d below from running when there is no
            // ad.
            return
        }
        // The listener is attached before ad.d is called, so its callbacks are already in place
        // for that call.
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                // Called when ad fails to show.
                Log.d("LogApp", "Ad failed to show.")
                // A failure to show and a dismissal both end in prepareInterstitial, so either
                // exit leads to the same follow-up.
                prepareInterstitial(this@EditImageActivity)

            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                // Called when ad shows fullscreen content.

                Log.d("LogApp", "Ad showed fullscreen content.")
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                // Called when ad is dismissed.
                Log.d("LogApp", "Ad was dismissed.")
                prepareInterstitial(this@EditImageActivity)

            }
        })
        ad.show(this) {
            onRewardResult(this@EditImageActivity, it)
        }


    }

    companion object {
        private val TAG = EditImageActivity::class.java.simpleName
        /**
         * This must match the request code used when the picker is started, or onActivityResult
         * ignores the result.
         */
        private const val REQ_CODE_SELECT_IMAGE = 233

        // Reached from the top-level coroutine helpers and callbacks of this package.
        fun getModelDownloader(activity: EditImageActivity): ImageEditViewModel? = activity.viewModel
        fun getOverlayAdapter(activity: EditImageActivity): FilterAdapter? = activity.overlayAdapter
        fun setActiveRecyclerView(activity: EditImageActivity, view: View?) = activity.slideDown(view)
        fun setActiveLayout(activity: EditImageActivity, view: View?) = activity.slideUp(view)
        fun showLayout(activity: EditImageActivity, layout: ConstraintLayout) = activity.updateConstraints(layout)
        fun onOverlayLoaded(activity: EditImageActivity) = activity.scheduleFit()
        fun isPurchased(activity: EditImageActivity): Boolean = activity.isPurchased()
        fun isBlackAndWhiteMode(activity: EditImageActivity): Boolean = activity.blackAndWhiteMode
        fun setSaveState(activity: EditImageActivity, state: Int) { activity.count = state }
        fun getOutputName(activity: EditImageActivity): String? = activity.outputName
        fun getPreferences(activity: EditImageActivity): SharedPreferences? = activity.preferences2
        fun showSaveDialogFor(activity: EditImageActivity, path: String?) = activity.openSaveAndShare(path)
        fun shareSavedImage(activity: EditImageActivity, path: String) = activity.showPhotoSavedDialog(path)
        fun hideControlsFor(activity: EditImageActivity) = activity.onRewardedWatched()
        fun getSelectedIndex(activity: EditImageActivity): Int = activity.currentTab
        fun onPhotoTouch(activity: EditImageActivity, view: View, event: MotionEvent): Boolean = activity.onCompareTouch(view, event)
        fun onPaywallResult(activity: EditImageActivity, result: ActivityResult) = activity.onPaywallResult(result)
        fun onRewardResult(activity: EditImageActivity, reward: RewardItem) = activity.onRewardToUse(reward)
    }

    /** Premium state: the fp_lifetime flag read in onCreate and rewritten by observePurchases. */
    private fun isPurchased(): Boolean = isLocked
}
